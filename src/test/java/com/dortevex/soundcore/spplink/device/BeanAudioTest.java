/*
 * Each test fills rig.settings with the recordings the bean holds, connects, starts an audio job
 * on the device and waits for named callback events with rig.take. It reads results from fixed
 * indexes of each event array. Received fragments and written .opus files are compared byte for
 * byte with the packets rig.bean.audio reports for the same recording, so order, boundaries and
 * marks are all checked.
 */
package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvovo.stubs.Bean;
import com.norvovo.stubs.BeanSpp;
import com.dortevex.soundcore.spplink.listener.FileTransferError;
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bean's audio jobs, realtime audio and offline files over BLE and SPP, behind the licence check, as in
 * BeanControlTest: the device DeviceSVCImp.getDevice gives, the bean stand-in, results through the registered business
 * callback. The bean's recordings are Opus packets of its sound (-Dbean.wav, or a tone).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeanSpp.class)
public class BeanAudioTest {
    /**
     * Built before each test and closed after it, so every test starts from a new rig and bean.
     */
    private BeanRig rig;

    @Before public void phone() {
        rig = new BeanRig();
        rig.waitMs = 8000;
    }

    @After public void away() throws Exception { rig.close(); }

    /**
     * Joins the packets back to back in list order, giving the bytes that a file written from them
     * should hold. An empty list gives an empty array.
     */
    private static byte[] concat(List<byte[]> packets) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        packets.forEach(all::writeBytes);
        return all.toByteArray();
    }

    @Test public void realtimeAudioGivesTheBeansPacketsInOrderAndANewFileRollsOver() throws Exception {
        Bean.Recording first = new Bean.Recording(1_700_000_200, 400);
        first.marks.add(4); // a mark inside a slice: the records after it are not marked
        rig.settings.current = first;
        rig.connect();
        rig.device.getDeviceInfo();
        rig.take("onGetDeviceInfo"); // the bean is recording
        rig.device.acquireRealtimeAudioData(rig.app.getFilesDir() + "/");
        List<Object[]> got = new ArrayList<>();
        // Takes the first 30 fragments before the bean starts a new recording, so the checks below
        // see fragments from both recordings.
        for (int i = 0; i < 30; i++) got.add(rig.take("onReceiveAudioFragment"));
        Bean.Recording second = rig.bean.audio.newRecording();
        Object[] e;
        // Keeps taking fragments until one belongs to the second recording (start at index 3) with
        // a sequence of at least 4 (index 6). got then holds the rest of the first recording and
        // the head of the second.
        do got.add(e = rig.take("onReceiveAudioFragment")); while ((int) e[3] != second.start || (int) e[6] < 4);
        List<byte[]> one = rig.bean.audio.packets(first), two = rig.bean.audio.packets(second);
        int n = 0;
        // Walks fragments in arrival order. The first one.size() must be the first recording's
        // packets from 0 upward, and the rest the second's from 0. With 20 packets in one,
        // fragment 22 must be packet 2 of the second recording.
        for (Object[] f : got) {
            boolean inFirst = n < one.size();
            int seq = inFirst ? n : n - one.size();
            assertEquals(inFirst ? first.start : second.start, f[3]);
            assertEquals(seq, f[6]);
            assertArrayEquals((inFirst ? one : two).get(seq), (byte[]) f[4]);
            // Only sequence 4 of the first recording is flagged at index 7, since the second
            // recording has no marks.
            assertEquals(inFirst && seq == 4, f[7]);
            n++;
        }
    }

    @Test public void shortFilesSyncOverBleToTheirOpusFilesAndAMissingOneIsReported() throws Exception {
        Bean.Recording r = new Bean.Recording(1_700_000_300, 1000);
        r.marks.add(20);
        rig.settings.recordings.add(r);
        int missing = 1_699_000_000;
        rig.connect();
        String dir = rig.app.getFilesDir() + "/";
        // The missing start time is asked for before r. It must fail with FILE_NOT_EXISTS while r
        // still transfers after it.
        rig.device.startTransferAudioFile(List.of(new FileInfoModel(missing, 0, 0, 1000, 0), new FileInfoModel(r.start, 0, 0, 1000, 0)), dir, 60_000);
        // The predicate picks the error event whose index 3 is the missing start time, skipping
        // any other error.
        assertEquals(FileTransferError.FILE_NOT_EXISTS, rig.take("onTransferFileError", e -> (int) e[3] == missing)[4]);
        assertEquals(dir + r.start + ".opus", rig.take("onDecodeFileCompleted")[4]);
        assertArrayEquals(concat(rig.bean.audio.packets(r)), Files.readAllBytes(Paths.get(dir + r.start + ".opus")));
        Object[] p = rig.take("onTransferFileProgress", e -> (boolean) e[7]); // a marked slice reports at once
        // 1000 ms at 20 ms a packet is 50 packets of 166 bytes, 8300 in all. The mark at packet 20
        // is reached after 21 packets, 3486 bytes.
        assertEquals(List.of(r.start, 50 * 166, 21 * 166, 20), List.of(p[3], p[4], p[5], p[6]));
        List<Object> states = new ArrayList<>();
        // Collects r's status changes from every recorded event, in order. They must run 1, 2, 4.
        for (Object[] e : rig.events) if (e[0].equals("onTransferFileStatusChanged") && (int) e[3] == r.start) states.add(e[4]);
        assertEquals(List.of(1, 2, 4), states);
        // The transferring flag is off again once the last file is done.
        assertFalse(rig.device.isDataTransferring().getValue());
    }

    @Test public void aLongFileSyncsOverSppAndResumesWhereTheBrokenTransferStopped() throws Exception {
        Bean.Recording r = new Bean.Recording(1_700_000_400, 8000); // 400 packets, longer than openBTTime
        rig.settings.recordings.add(r);
        rig.connect();
        String dir = rig.app.getFilesDir() + "/";
        List<FileInfoModel> files = List.of(new FileInfoModel(r.start, 0, 0, 8000, 0));
        rig.bean.audio.leaveAfter = 350; // the wearer walks away
        rig.device.startTransferAudioFile(files, dir, 1000);
        // The long file first opens the SPP link (true). After 350 packets the bean leaves, and
        // the transfer fails with DEVICE_DISCONNECTED.
        assertEquals(true, rig.take("onConnectSPPLinkStatusChanged")[3]);
        assertEquals(FileTransferError.DEVICE_DISCONNECTED, rig.take("onTransferFileError")[4]);
        rig.settings.inRange = true; // and comes back
        rig.link();
        rig.take("connected");
        // Clears earlier events so the takes below see only the second attempt, including its
        // fresh SPP open event.
        rig.events.clear();
        rig.device.startTransferAudioFile(files, dir, 1000);
        assertEquals(true, rig.take("onConnectSPPLinkStatusChanged")[3]);
        Object[] resumed = rig.take("onTransferFileProgress"); // from the head: what the broken transfer kept
        // Of the 350 packets sent before the break, one full block of 256 had reached the file.
        // The resume therefore reports 256 * 166 = 42496 bytes already present.
        assertEquals(List.of(256 * 166, -1), List.of(resumed[5], resumed[6])); // records reach the file 256 at a time
        assertEquals(dir + r.start + ".opus", rig.take("onDecodeFileCompleted")[4]);
        assertArrayEquals(concat(rig.bean.audio.packets(r)), Files.readAllBytes(Paths.get(dir + r.start + ".opus")));
        // The SPP link is reported closed (false) after the file completes.
        assertEquals(false, rig.take("onConnectSPPLinkStatusChanged")[3]);
    }

    @Test public void aLongFileGoesOverBleWhenTheSppLinkCannotOpen() throws Exception {
        Bean.Recording r = new Bean.Recording(1_700_000_500, 2000);
        rig.settings.recordings.add(r);
        rig.connect();
        BeanSpp.stop(BeanSpp.DATA); // the bean's classic radio does not answer
        String dir = rig.app.getFilesDir() + "/";
        // A 2000 ms file against a 1000 ms limit counts as long, so SPP is tried first. With that
        // link silent, the whole file must still arrive.
        rig.device.startTransferAudioFile(List.of(new FileInfoModel(r.start, 0, 0, 2000, 0)), dir, 1000);
        assertEquals(dir + r.start + ".opus", rig.take("onDecodeFileCompleted")[4]);
        assertArrayEquals(concat(rig.bean.audio.packets(r)), Files.readAllBytes(Paths.get(dir + r.start + ".opus")));
    }
}
