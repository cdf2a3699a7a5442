/*
 * Robolectric checks of two live audio pieces. The first encodes a 440 Hz tone with Concentus into
 * fixed-size Opus packets and offers them to LiveTranscriber with sequence numbers. Its outcome is
 * read only from the status strings the listener collects. The second runs a loopback HttpServer
 * as the audio endpoint and points AudioSink at it through backend-config.json. It checks that
 * only the 16 kHz stream is posted. until() polls each condition while advancing real time and the
 * main looper together.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norvovo.stubs.OpusCodec;
import com.sun.net.httpserver.HttpServer;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live audio path's rules: LiveTranscriber's sequence rule and AudioSink's format rule. */
@RunWith(RobolectricTestRunner.class)
public class LiveTranscriberTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe, since until() reads it on the test thread while the listener appends.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();

    @Test public void aRepeatedPacketIsDroppedAndAGapFailsTheTranscriber() throws Exception {
        OpusCodec.install();
        List<byte[]> opus = opus(4);
        LiveTranscriber live = new LiveTranscriber(app, new LiveTranscriber.Listener() {
            @Override public void status(String message) { statuses.add(message); }
            @Override public void transcript(JSONObject payload) { }
        }, false);
        until(() -> live.ready);
        // Stream 7 repeats sequence 1; the copy is dropped, leaving 3 packets of 20 ms, reported
        // as packets=3 pcmMs=60.
        for (int seq : new int[]{0, 1, 1, 2}) live.offer(7, seq, opus.get(seq), "bean_live");
        // Ends the session once the queued packets are handled, which yields the COMPLETE status.
        live.endWhenDrained();
        until(() -> statuses.stream().anyMatch(s -> s.startsWith("COMPLETE")));
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.matches("COMPLETE .* packets=3 pcmMs=60 .*")));
        // Stream 8 jumps from 1 to 3; the missing 2 fails the transcriber with the message checked
        // below, after which offer() refuses packets.
        for (int seq : new int[]{0, 1, 3}) live.offer(8, seq, opus.get(seq), "bean_live");
        until(() -> statuses.get(statuses.size() - 1).startsWith("FAILED"));
        assertEquals("FAILED IOException: Audio discontinuity 1 -> 3; restart recording", statuses.get(statuses.size() - 1));
        assertFalse(live.offer(8, 4, opus.get(0), "bean_live"));
        live.close();
    }

    @Test public void audioSinkSendsNothingOfAStreamAtAnUnsupportedRate() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>(), log = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port, read back when the endpoint URL is
        // written.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/audio/chunks", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 202 with length -1 sends no response body.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        Files.write(new File(app.getFilesDir(), "backend-config.json").toPath(), new JSONObject().put("enabled", true)
                .put("audio_endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/audio/chunks")
                .put("write_token", "t".repeat(24)).toString().getBytes(StandardCharsets.UTF_8));
        AudioSink sink = new AudioSink(app, log::add);
        // Both buffers are 200 ms of 16-bit mono: 44 100 × 2 × 0.2 = 17 640 bytes and 16 000 × 2 ×
        // 0.2 = 6 400 bytes; the 44.1 kHz stream only logs the format message.
        sink.begin("at-44k", "bean_live", "", 44_100, 1);
        sink.pcm(new byte[17_640], 0);
        sink.end();
        sink.begin("at-16k", "bean_live", "", 16_000, 1);
        sink.pcm(new byte[6400], 0);
        sink.end();
        // Waits for two posts, then every one must carry the 16 kHz session id, so nothing of the
        // 44.1 kHz stream went out.
        until(() -> posted.size() == 2);
        assertTrue(log.contains("Audio backend requires 16/48 kHz PCM, 1 or 2 channels"));
        for (String body : posted) assertEquals("at-16k", new JSONObject(body).getString("session_id"));
        sink.close();
        server.stop(0);
    }

    /** n 20 ms Opus packets (160 bytes, 16 kHz mono) of a 440 Hz tone, as the bean sends them. */
    static List<byte[]> opus(int n) throws Exception {
        // A 320-sample frame at 16 kHz is 20 ms, and a fixed 64 kbit/s with VBR off gives 64 000 ×
        // 0.02 / 8 = 160 bytes per packet.
        OpusEncoder encoder = new OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        encoder.setBitrate(64_000);
        encoder.setUseVBR(false);
        List<byte[]> out = new ArrayList<>();
        short[] frame = new short[320];
        for (int i = 0; i < n; i++) {
            // The sample index runs on across frames (i × 320 + j), keeping the tone's phase
            // continuous between packets.
            for (int j = 0; j < frame.length; j++) frame[j] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * 320 + j) / 16_000.0));
            byte[] packet = new byte[160];
            encoder.encode(frame, 0, 320, packet, 0, 160);
            out.add(packet);
        }
        return out;
    }

    /** Waits while real time and the phone's clock pass (the transcriber's timing uses the phone's clock). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 25 ms, about 15 s, before the final assertion fails with timed
        // out.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
