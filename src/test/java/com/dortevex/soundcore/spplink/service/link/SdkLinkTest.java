/*
 * Checks the byte layout the SPP link writes and how the bytes it reads are put back together.
 * assemblyCommand is expected to append a little-endian total length and, unless turned off, a
 * checksum byte after the header and data. CMDDispatch is fed one byte stream cut into arbitrary
 * reads, first with noise in front and then with a corrupted frame, and must hand each whole,
 * valid frame to its listener once. deviceFrame builds frames in the layout the dispatcher
 * expects, for these checks and for other tests.
 */
package com.dortevex.soundcore.spplink.service.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage;
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager;
import com.dortevex.soundcore.spplink.service.dispatch.CMDDispatch;
import com.dortevex.soundcore.spplink.service.link.spp.SPPLink;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wire rules the device jobs rest on: frame assembly with length and checksum, SPP reassembly. */
@RunWith(RobolectricTestRunner.class)
public class SdkLinkTest {
    /** A device frame 09 FF 00 00 F G I L(LE16) payload S, as a device sends it (BeanRulesTest uses it too). */
    public static byte[] deviceFrame(int g, int i, byte... payload) {
        // Ten fixed bytes: the 7-byte header, 2 length bytes and 1 checksum byte, so a 2-byte
        // payload gives 12.
        byte[] f = new byte[10 + payload.length];
        f[0] = 0x09; f[1] = (byte) 0xFF; f[4] = 0x01; f[5] = (byte) g; f[6] = (byte) i;
        // The total length counts the checksum too and is stored low byte first: a 1000-byte
        // payload makes 1010 = 0x3F2, stored as F2 03.
        f[7] = (byte) f.length; f[8] = (byte) (f.length >> 8);
        System.arraycopy(payload, 0, f, 9, payload.length);
        int sum = 0;
        // The checksum is the low byte of the unsigned sum of every byte before it; & 0xFF stops a
        // byte such as 0xFF from adding as -1.
        for (int k = 0; k < f.length - 1; k++) sum += f[k] & 0xFF;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    @Test public void assemblyAddsLengthAndChecksum() {
        BluetoothThreadManager threads = new BluetoothThreadManager();
        try {
            BaseLink link = new SPPLink("uuid", "AA:BB:CC:DD:EE:FF", (data, length) -> { }, threads);
            byte[] header = {0x08, (byte) 0xEE, 0, 0, 0, 0x2E, 0x01}; // handshake: app public key
            byte[] pub = new byte[65];
            Arrays.fill(pub, (byte) 0xC1);
            byte[] frame = link.assemblyCommand(header, pub);
            assertEquals(75, frame.length);
            assertArrayEquals(new byte[] {0x08, (byte) 0xEE, 0, 0, 0, 0x2E, 0x01, 75, 0}, Arrays.copyOf(frame, 9));
            int sum = 0;
            for (int k = 0; k < 74; k++) sum += frame[k] & 0xFF;
            assertEquals((byte) sum, frame[74]);
            // With no data the frame still gets a length and a checksum: 7+2+1 = 10 bytes, and
            // 8+0xEE+1+1+10 = 258, whose low byte is 0x02.
            assertArrayEquals(new byte[] {8, (byte) 0xEE, 0, 0, 0, 1, 1, 10, 0, 0x02},
                    link.assemblyCommand(new byte[] {8, (byte) 0xEE, 0, 0, 0, 1, 1}, null));

            link.setHasCheckSum(false); // OTA frames: length = header + 2 + data, no checksum; no data -> header alone
            byte[] ota = link.assemblyCommand(header, new byte[300]);
            // 7 header bytes + 2 length bytes + 300 data bytes; 309 = 0x135, so byte 7 is 0x35 and
            // byte 8 is 1.
            assertEquals(309, ota.length);
            assertEquals(309 % 256, ota[7] & 0xFF);
            assertEquals(1, ota[8]);
            assertArrayEquals(header, link.assemblyCommand(header, null));
        } finally {
            // Shut down in finally so the link's threads stop even when an assertion fails.
            threads.forceShutdown();
        }
    }

    @Test public void sppReassemblesAcrossReadsAndDropsBadChecksum() {
        List<byte[]> got = new ArrayList<>();
        CMDDispatch dispatch = new CMDDispatch((OnReceiveFullPackage) (data, length) -> got.add(data), 1024);
        byte[] a = deviceFrame(0x01, 0x03, (byte) 80, (byte) 60);
        byte[] b = deviceFrame(0x1A, 0x08, new byte[1000]);
        byte[] stream = new byte[3 + a.length + b.length];
        // The 09 FF after 0x55 repeats the first two bytes of a frame, so the dispatcher has to
        // get past a false start before frame a at offset 3.
        stream[0] = 0x55; stream[1] = 0x09; stream[2] = (byte) 0xFF; // noise before the first header
        System.arraycopy(a, 0, stream, 3, a.length);
        System.arraycopy(b, 0, stream, 3 + a.length, b.length);
        // Frame a is 12 bytes. Read 0 (bytes 0-6) ends inside a, read 1 completes a and starts b,
        // read 2 ends 600 bytes into b, and read 3 completes b, so the listener count goes 0, 1,
        // 1, 2.
        int[] cuts = {0, 7, 3 + a.length + 5, 3 + a.length + 600, stream.length}, delivered = {0, 1, 1, 2};
        for (int k = 0; k < delivered.length; k++) {
            byte[] read = Arrays.copyOfRange(stream, cuts[k], cuts[k + 1]);
            dispatch.dispatchMsg(read, read.length);
            assertEquals("after read " + k, delivered[k], got.size());
        }
        assertArrayEquals(a, got.get(0));
        assertArrayEquals(b, got.get(1));

        got.clear();
        byte[] bad = deviceFrame(0x01, 0x04, (byte) 1, (byte) 0);
        // Flipping one payload bit breaks only the checksum; the length bytes stay valid, so the
        // dispatcher can still find where the next frame begins.
        bad[9] ^= 0x40;
        byte[] two = new byte[bad.length + a.length];
        System.arraycopy(bad, 0, two, 0, bad.length);
        System.arraycopy(a, 0, two, bad.length, a.length);
        dispatch.dispatchMsg(two, two.length); // the bad frame is dropped, the good one after it still arrives
        assertEquals(1, got.size());
        assertArrayEquals(a, got.get(0));
    }
}
