/*
 * Covers two things. First, the device's firmware-log commands run against a BeanLogs store
 * attached to a bean: list, enable collection, transfer and delete, with transferred logs landing
 * under the directory given in SDKInitConfig. Second, StreamingFileWriter on its own, fed a mix of
 * chunks below and above its buffer size.
 */
package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dortevex.soundcore.spplink.SoundcoreSDK;
import com.dortevex.soundcore.spplink.log.LogInterface;
import com.dortevex.soundcore.spplink.model.SDKInitConfig;
import com.dortevex.soundcore.spplink.service.devicelog.DeviceLogFileInfo;
import com.dortevex.soundcore.spplink.service.devicelog.file.StreamingFileWriter;
import com.norvovo.stubs.Bean;
import com.norvovo.stubs.BeanLogs;
import com.norvovo.stubs.CloudStandIn;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bean's firmware logs behind the licence check, on the bean stand-in; the writer rule the log files rest on. */
@RunWith(RobolectricTestRunner.class)
public class BeanLogTest {
    private BeanRig rig;

    @Before public void phone() { rig = new BeanRig(); }

    @After public void away() throws Exception { rig.close(); }

    /**
     * Builds UTF-8 text of the given number of numbered lines. At about 40 bytes a line, 200 lines
     * give a file of several KB and 3 lines one of about 120 bytes.
     */
    private static byte[] log(int lines) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lines; i++) s.append(String.format("%05d bean: battery 80, mic on, level %d%n", i, i % 7));
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test public void listCollectTransferAndDeleteTheBeansLogs() throws Exception {
        // firmwareLogFilePath reaches the device through the config the app gives initSDK; the licence is still refused.
        File logs = new File(rig.app.getFilesDir(), "firmware-logs");
        CloudStandIn.start(); // the licence server that initSDK asks, as when the app runs
        SoundcoreSDK.Companion.getProxy().initSDK(new LogInterface() {
            public void v(String t, String m) { } public void d(String t, String m) { } public void i(String t, String m) { }
            public void w(String t, String m) { } public void e(String t, String m) { }
        }, new SDKInitConfig(rig.app, "user", "phone", "token", "{}", "", com.dortevex.soundcore.spplink.service.auth.SDKEnvironment.DEVELOPMENT,
                false, logs.getPath(), 5, 200, false, 100, true), null);
        Bean bean = new Bean(rig.settings);
        BeanLogs store = new BeanLogs(bean);
        store.files.add(new BeanLogs.LogFile(1_700_000_000, 1_700_000_600, log(200)));
        store.files.add(new BeanLogs.LogFile(1_700_001_000, 1_700_001_050, log(3)));
        // Connects this bean, with the log store attached, rather than one the rig would build.
        rig.connect(bean);

        rig.device.requestDeviceLogList();
        Object[] list = rig.take("onDeviceLogRequestListResult");
        // Fields 3 to 6 of the event: success, a count of 2, both files in the store's order, and
        // false.
        assertEquals(Arrays.asList(true, 2, Arrays.asList(new DeviceLogFileInfo(1_700_000_000, 1_700_000_600),
                new DeviceLogFileInfo(1_700_001_000, 1_700_001_050)), false), Arrays.asList(list).subList(3, 7));

        rig.device.setDeviceLogEnableCollection(true, false, 3, 1);
        assertEquals(true, rig.take("onDeviceLogEnableCollectionResult")[3]);
        // The command must change the store's state, not only be acknowledged.
        assertEquals(true, store.collecting);

        rig.device.setDeviceLogTransfer(true, new int[] {1_700_000_000});
        assertEquals(Arrays.asList(true, 1), Arrays.asList(rig.take("onDeviceLogTransferResult")).subList(3, 5));
        // Logs land in a folder named after the MAC with colons turned to dashes.
        File dir = new File(logs, rig.settings.mac.replace(':', '-'));
        byte[] want = store.files.get(0).text;
        String name = new DeviceLogFileInfo(1_700_000_000, 1_700_000_600).generateFileName();
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end && new File(dir, name).length() < want.length) Thread.sleep(20);
        // A further 100 ms lets any last write finish before the file is read whole.
        Thread.sleep(100);
        assertArrayEquals(want, Files.readAllBytes(new File(dir, name).toPath()));
        // Only the one requested file was written.
        assertEquals(1, dir.list().length);

        rig.device.deleteDeviceLogFile(1_700_000_000);
        assertEquals(true, rig.take("onDeviceLogDeleteResult")[3]);
        rig.device.deleteDeviceLogFile(1_700_000_000);
        // Deleting the same time again fails because the bean no longer has it. One of the two
        // files remains.
        assertEquals(false, rig.take("onDeviceLogDeleteResult")[3]);
        assertEquals(1, store.files.size());
    }

    /** Chunks reach the file whole (also past the 512-byte pool buffer), in the order written, the last one before close. */
    @Test public void streamingWriterKeepsEveryChunkInOrder() throws Exception {
        File file = new File(Files.createTempDirectory("writer").toFile(), "log.txt");
        // The writer gets a 512-byte buffer. Writes are made only after start().
        StreamingFileWriter writer = new StreamingFileWriter(file.getPath(), 512, 64);
        writer.start();
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        for (int i = 0; i < 60; i++) {
            // Every third chunk is 700 bytes, more than the 512-byte buffer. The others grow from
            // 38 to 96 bytes. Each chunk is filled with its index, so a lost, split or swapped
            // chunk shows in the comparison.
            byte[] chunk = new byte[i % 3 == 0 ? 700 : 37 + i];
            Arrays.fill(chunk, (byte) i);
            writer.write(chunk, chunk.length);
            want.writeBytes(chunk);
        }
        CountDownLatch closed = new CountDownLatch(1);
        // close takes a Kotlin lambda, which from Java must return Unit.INSTANCE. It counts the
        // latch down when closing has finished.
        writer.close(() -> {
            closed.countDown();
            return kotlin.Unit.INSTANCE;
        });
        // Waits up to 5 s for the close callback before reading, so the check sees the final
        // bytes.
        assertEquals(true, closed.await(5, TimeUnit.SECONDS));
        assertArrayEquals(want.toByteArray(), Files.readAllBytes(file.toPath()));
    }
}
