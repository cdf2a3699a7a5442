/*
 * Writes a packet log by hand, runs OpusVerifier.verify on it, and checks the WAV file it makes
 * for each stream and the progress lines it reports through the callback. It then overwrites the
 * log with a wrong magic and expects verify to refuse it with an IOException.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norvovo.stubs.OpusCodec;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packet check's rules: OpusVerifier.verify turns each stream of a BEANPKT1 packet log into its own WAV file. */
@RunWith(RobolectricTestRunner.class)
public class OpusVerifierTest {
    @Test public void eachStreamBecomesAWavOfItsSizeAndABadHeaderIsRefused() throws Exception {
        OpusCodec.install();
        File dir = RuntimeEnvironment.getApplication().getFilesDir(), log = new File(dir, "packets.bin");
        // Three Opus packets, picked by seq, since each record's payload is opus.get(seq); every
        // seq written must therefore stay below 3.
        List<byte[]> opus = LiveTranscriberTest.opus(3);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(log))) {
            out.writeBytes("BEANPKT1");
            // {stream id, seq}: stream 11 repeats seq 1 (skipped), then stream 12 starts.
            for (int[] r : new int[][]{{11, 0}, {11, 1}, {11, 1}, {11, 2}, {12, 0}, {12, 1}}) {
                // One record is a long time, an int stream id, an int seq, two false flags, an int
                // 160 and then the packet bytes, all big-endian as DataOutputStream writes them.
                out.writeLong(System.currentTimeMillis());
                out.writeInt(r[0]);
                out.writeInt(r[1]);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeInt(160);
                out.write(opus.get(r[1]));
            }
        }
        List<String> lines = new ArrayList<>();
        OpusVerifier.verify(log, dir, lines::add);
        // Expected packet count per stream: stream 11 keeps seqs 0, 1 and 2 once the repeated 1 is
        // dropped, so it has 3; stream 12 has 2.
        for (int[] stream : new int[][]{{11, 3}, {12, 2}}) {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "decoded-" + stream[0] + ".wav").toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Each packet decodes to 960 stereo 16-bit samples of 4 bytes each, so for stream 11
            // this is 3 * 960 * 4 = 11520 bytes.
            int data = stream[1] * 960 * 4; // 20 ms at 48 kHz, 2 channels of 16 bits
            assertEquals(44 + data, wav.limit());
            // These are the WAV header fields: RIFF size (data + 36) at offset 4, channels at 22,
            // sample rate at 24, byte rate at 28 (48000 * 4 = 192000) and data size at 40.
            assertEquals(List.of(data + 36, 2, 48_000, 192_000, data),
                    List.of(wav.getInt(4), (int) wav.getShort(22), wav.getInt(24), wav.getInt(28), wav.getInt(40)));
        }
        assertTrue(lines.toString(), lines.contains("skip duplicate seq=1"));
        // The final line carries stream 12's figures: 2 packets of 3840 bytes give 7680, and 7680
        // / 192000 = 0.04 seconds.
        assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).startsWith("decoded packets=2 pcmBytes=7680 seconds=0.04"));

        // The file now holds only a wrong 8-byte magic, and verify must throw with exactly this
        // message.
        Files.write(log.toPath(), "BEANPKT0".getBytes(StandardCharsets.US_ASCII));
        assertEquals("Invalid packet file", assertThrows(IOException.class, () -> OpusVerifier.verify(log, dir, lines::add)).getMessage());
    }
}
