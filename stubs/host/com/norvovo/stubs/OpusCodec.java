/*
 * Stand-in for the phone's Opus decoder, which Robolectric's MediaCodec lacks: a ShadowMediaCodec decoder config for
 * "audio/opus" that hands each input packet to concentus and writes 16-bit little-endian PCM at the sample rate and
 * channel count the codec was configured with (Android's Opus decoder gives 48 kHz; the app asks for 2 channels).
 * Decoder state is kept per thread (the app configures and feeds each of its decoders on one thread of its own).
 * install() registers it; the phone stand-in and the tests call it (Robolectric clears codecs after each test).
 */
package com.norvovo.stubs;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaCodec;

public final class OpusCodec implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int MAX_FRAME = 5760; // 120 ms at 48 kHz, the longest Opus packet
    private final ThreadLocal<OpusDecoder> decoder = new ThreadLocal<>();
    private final ThreadLocal<Integer> channels = new ThreadLocal<>();

    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new ShadowMediaCodec.CodecConfig(4096, MAX_FRAME * 2 * 2, new OpusCodec()));
    }

    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        channels.set(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        try {
            decoder.set(new OpusDecoder(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels.get()));
        } catch (OpusException e) {
            throw new IllegalArgumentException("Opus decoder: " + e.getMessage(), e);
        }
    }

    @Override public void process(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) return; // end of stream
        byte[] packet = new byte[in.remaining()];
        in.get(packet);
        int channels = this.channels.get();
        short[] pcm = new short[MAX_FRAME * channels];
        int samples;
        try {
            samples = decoder.get().decode(packet, 0, packet.length, pcm, 0, MAX_FRAME, false);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus packet of " + packet.length + " bytes: " + e.getMessage(), e);
        }
        out.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples * channels; i++) out.putShort(pcm[i]);
    }
}
