/*
 * Stand-in for the phone's microphone (voice samples). Robolectric's AudioRecord reads from a ShadowAudioRecord
 * source; this one plays a 16 kHz mono PCM16 WAV file named by the setting -Dphone.mic=<path> (a generated 440 Hz
 * tone when none is named), over and over, at the pace a real microphone delivers it.
 */
package com.norvovo.stubs;

import android.media.AudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone {
    private Microphone() {}

    public static void install() throws IOException {
        String path = System.getProperty("phone.mic", "");
        byte[] pcm = path.isEmpty() ? tone() : data(Files.readAllBytes(Paths.get(path)));
        // Robolectric asks the provider on every read: each recorder keeps its own place in the samples.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override public int readInByteArray(byte[] out, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at = (at + 1) % pcm.length) out[offset + i] = pcm[at];
                try {
                    if (blocking) Thread.sleep(size / 32L); // 16 kHz, 2 bytes a sample: 32 bytes a millisecond
                } catch (InterruptedException stop) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        }));
    }

    /** The samples of a WAV file's data chunk; only 16 kHz mono 16-bit PCM is taken. */
    static byte[] data(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157)
            throw new IllegalArgumentException("phone.mic: not a WAV file");
        boolean format = false;
        for (int at = 12; at + 8 <= wav.length; at += 8 + in.getInt(at + 4) + (in.getInt(at + 4) & 1)) {
            String id = new String(wav, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) format = in.getShort(at + 8) == 1 && in.getShort(at + 10) == 1
                    && in.getInt(at + 12) == 16_000 && in.getShort(at + 22) == 16;
            if (id.equals("data") && format && in.getInt(at + 4) >= 2)
                return Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + in.getInt(at + 4)) & ~1);
        }
        throw new IllegalArgumentException("phone.mic: needs a 16 kHz mono 16-bit PCM WAV with samples");
    }

    private static byte[] tone() {
        ByteBuffer out = ByteBuffer.allocate(32_000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16_000; i++) out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16_000)));
        return out.array();
    }
}
