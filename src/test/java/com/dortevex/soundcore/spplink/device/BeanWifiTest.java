package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel;
import com.dortevex.soundcore.spplink.service.wifi.WifiState;
import com.norvovo.stubs.Bean;
import com.norvovo.stubs.BeanWifi;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * File sync over Wi-Fi behind the licence check: startWiFiPairingAndTransfer (what startSyncAudioFileByWIFI calls) on the device
 * DeviceSVCImp gives, against the bean stand-in: pairing over BLE (1A 05), the phone joining the bean's hotspot,
 * the wss link, the files, FINISH; closeWiFiTransport (closeWIFITransport).
 */
@RunWith(RobolectricTestRunner.class)
public class BeanWifiTest {
    private final BeanRig rig = new BeanRig();
    private BeanWifi wifi;
    /** How long the phone waits after pairing before it joins the hotspot (wifiConnectionDelayMS). */
    private long joinDelayMs = 50;

    @After public void away() throws Exception {
        if (wifi != null) wifi.close();
        rig.close();
    }

    /** The bean with these recordings (ids are start times; the phone keeps a file's key by its id for good). */
    private void connect(int... starts) throws Exception {
        for (int s : starts) rig.settings.recordings.add(new Bean.Recording(s, 1_000));
        Bean bean = new Bean(rig.settings);
        wifi = new BeanWifi(bean);
        rig.connect(bean);
    }

    private void sync(int... ids) {
        List<FileInfoModel> files = new ArrayList<>();
        for (int id : ids) files.add(new FileInfoModel(id, id + 1, 1_000 / 20 * 166, 1_000, 0));
        rig.device.startWiFiPairingAndTransfer(files, rig.app.getFilesDir() + "/", null, null, joinDelayMs);
    }

    @Test public void twoFilesComeOverTheHotspotWithProgressAndCloseLeavesIt() throws Exception {
        int a = 1_700_300_000, b = 1_700_300_100;
        connect(a, b);
        rig.settings.recordings.get(0).marks.add(12); // the wearer marked a moment: progress is reported at once
        sync(a, b);
        rig.take("onReceiveWaitingDeviceOpenWIFI");
        rig.take("onWifiScanned");
        for (Bean.Recording r : rig.settings.recordings) {
            Object[] done = rig.take("onDecodeFileCompleted", 8000);
            assertEquals(r.start, done[3]);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            for (byte[] p : rig.bean.audio.packets(r)) sent.writeBytes(p);
            assertArrayEquals(sent.toByteArray(), Files.readAllBytes(Path.of((String) done[4])));
        }
        assertTrue(wifi.joined());
        rig.device.closeWiFiTransport();
        rig.take("onCloseSyncFileByWIFI");
        assertFalse(wifi.joined());
        assertEquals(Arrays.asList(request(a), "0101", request(b), "0101", "FINISH"), wifi.heard);
        Object[] p = rig.take("onTransferFileProgress");
        assertEquals(Arrays.asList(a, 50 * 166, 20 * 166, 19, true), Arrays.asList(p).subList(3, 8));
        List<Object> states = new ArrayList<>(), statuses = new ArrayList<>();
        for (Object[] e : rig.events) {
            if (e[0].equals("onConnectWIFIStatusChanged")) states.add(e[3]);
            if (e[0].equals("onTransferFileStatusChanged") && e[3].equals(b)) statuses.add(e[4]);
        }
        assertEquals(Arrays.asList(WifiState.PAIRING, WifiState.PAIRING_SUCCESS, WifiState.CONNECTING,
                WifiState.WIFI_CONNECTED, WifiState.WEBSOCKET_CONNECTED, WifiState.CLOSING, WifiState.CLOSED), states);
        assertEquals(Arrays.asList(1, 1, 2, 4), statuses); // asked for, head, received, decoded
    }

    @Test public void closingWhileThePhoneWaitsToJoinTheHotspotIsNoError() throws Exception {
        connect(1_700_300_600);
        joinDelayMs = 5_000;
        sync(1_700_300_600);
        rig.take("onConnectWIFIStatusChanged", e -> e[3] == WifiState.CONNECTING);
        rig.events.clear();
        rig.device.closeWiFiTransport();
        rig.take("onCloseSyncFileByWIFI");
        Thread.sleep(500); // a cancelled connection job would report its error by now
        List<Object> states = new ArrayList<>();
        for (Object[] e : rig.events) {
            assertFalse(Arrays.toString(e), e[0].equals("onConnectWIFIError"));
            if (e[0].equals("onConnectWIFIStatusChanged")) states.add(e[3]);
        }
        assertEquals(Arrays.asList(WifiState.CLOSING, WifiState.CLOSED), states);
    }

    /** The phone's request for a file from its start: sent bytes and file id (LE32 each), 1b, in hex. */
    private static String request(int id) {
        return String.format("00000000%02x%02x%02x%02x1b", id & 0xFF, id >> 8 & 0xFF, id >> 16 & 0xFF, id >>> 24);
    }

    @Test public void theBeanRecordingCallsThePhoneBackAndItLeavesTheHotspot() throws Exception {
        rig.settings.current = new Bean.Recording(1_700_300_400, 0);
        connect(1_700_300_500);
        sync(1_700_300_500);
        assertEquals(1_700_300_500, rig.take("onRealtimeTransferSwitch", 8000)[3]);
        rig.take("onCloseSyncFileByWIFI");
        assertFalse(wifi.joined());
    }

    @Test public void theHotspotOutOfReachIsAnError() throws Exception {
        connect(1_700_300_200);
        wifi.inRange = false;
        sync(1_700_300_200);
        assertEquals(18, rig.take("onConnectWIFIError", 10_000)[3]);
        assertFalse(wifi.joined());
    }

    @Test public void aSecondPairingAfterAFailedOneWorks() throws Exception {
        connect(1_700_300_300);
        wifi.radioFault = true;
        sync(1_700_300_300);
        assertEquals(16, rig.take("onConnectWIFIError")[3]);
        Thread.sleep(500); // the failed pairing's clean-up runs 300 ms later
        rig.events.clear();
        wifi.radioFault = false;
        sync(1_700_300_300);
        assertEquals(1_700_300_300, rig.take("onDecodeFileCompleted", 8000)[3]);
    }
}
