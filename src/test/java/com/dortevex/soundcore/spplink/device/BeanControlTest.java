/*
 * Each test shapes rig.settings, brings the link up with rig.connect or rig.link, and calls one
 * device method. It then waits with rig.take for the named callback event and checks both the
 * event's arguments and the bean's own state, so a command is shown to have reached the bean and
 * not only to have been acknowledged. Where no public setting reaches a member, reflection is
 * used: the scan's discovery receiver, the bind timeout, and the JVM name of syncTime.
 */
package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import com.dortevex.soundcore.spplink.model.BleDeviceModel;
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel;
import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData;
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo;
import com.dortevex.soundcore.spplink.service.encrypt.KeyStorage;
import com.dortevex.soundcore.spplink.service.search.DeviceFoundManagerImp;
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult;
import com.norvovo.stubs.Bean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bean's control jobs behind the licence check: the device that DeviceSVCImp.getDevice gives, driven against the bean
 * stand-in through Robolectric's Bluetooth shadows, results through the callback registered with
 * SoundcoreSDK.registerBusinessCallback. The bean: battery 57, two recordings.
 */
@RunWith(RobolectricTestRunner.class)
public class BeanControlTest {
    private BeanRig rig;

    @Before public void phone() {
        rig = new BeanRig();
        rig.settings.battery = 57;
        rig.settings.recordings.add(new Bean.Recording(1_700_000_000, 61_000));
        rig.settings.recordings.add(new Bean.Recording(1_700_000_100, 42_000));
    }

    @After public void away() throws Exception { rig.close(); }

    /**
     * Gives two lower-case hex digits per byte. %x on a negative Byte prints its unsigned value,
     * so -1 gives ff, not ffffffff, which keeps the string comparable with what KeyStorage holds.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test public void scanFindsTheBeanByItsAdvertAndStopReportsTwo() throws Exception {
        rig.settings.bound = true;
        // A new bean is built after bound is set. The found model must then report binding status
        // "1".
        rig.bean = new Bean(rig.settings).powerOn();
        BleDeviceModel found = rig.scan();
        // One MAC fills both the BLE and the SPP address.
        assertEquals(Arrays.asList(rig.settings.mac, rig.settings.mac, "bean", "D3200", "1", Bean.SERVICE),
                Arrays.asList(found.getMacAddress(), found.getSppMacAddress(), found.getDeviceName(),
                        found.getProductCode(), found.getBindingStatus(), found.getUuid()));
        // Stopping the scan reports error code 2, read from index 1 of the scanError event.
        assertEquals(2, rig.take("scanError")[1]);
    }

    @Test public void aClassicScanEndsWithDiscoveryAndTheNextScanFindsTheBean() throws Exception {
        rig.bean = new Bean(rig.settings).powerOn();
        // This first scan's results are ignored. Its receiver stays in place until discovery
        // finishes.
        SoundcoreDevice.Companion.search(false, true, new ArrayList<>(), new OnReceiveScanResult() {
            @Override public void onScanSuccess(BleDeviceModel found) { }
            @Override public void onScanError(int code) { }
        });
        // The system's broadcast when discovery ends, to the scan's receiver (registered with the app of the first scan).
        Field receiver = DeviceFoundManagerImp.class.getDeclaredField("foundReceiver");
        receiver.setAccessible(true);
        ((BroadcastReceiver) receiver.get(DeviceFoundManagerImp.Companion.getINSTANCE()))
                .onReceive(rig.app, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A second scan must still find the bean, so ending the first left scanning usable.
        assertEquals(rig.settings.mac, rig.scan().getMacAddress());
    }

    @Test public void connectAgreesOnASessionKeyAndDisconnectEndsTheLink() throws Exception {
        rig.connect();
        // The session key is stored under the MAC with colons turned to underscores plus
        // "_sessionKey". It must be the hex of the key the bean holds.
        assertEquals(hex(rig.bean.sessionKey()),
                KeyStorage.INSTANCE.getSessionKey(rig.app, rig.settings.mac.replace(':', '_') + "_sessionKey"));
        rig.device.disconnect();
        rig.take("disconnected");
        // After the disconnected event, the device no longer counts itself connected.
        assertFalse(rig.device.getMIsDeviceConnected());
    }

    @Test public void aWrongSecretFromTheBeanEndsTheLink() throws Exception {
        // The bean is rebuilt after faultySecret is set, so this bean answers the handshake with a
        // wrong secret.
        rig.settings.faultySecret = true;
        rig.bean = new Bean(rig.settings).powerOn();
        rig.link();
        rig.take("disconnected");
        Thread.sleep(700); // a good handshake reports the link 500 ms after the proof
        // Runs the main-looper tasks that are due, so a delayed connected report would already be
        // recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rig.events.stream().noneMatch(e -> e[0].equals("connected")));
    }

    @Test public void deviceInfoCarriesTheBeansStateAndTimesOutOutOfRange() throws Exception {
        rig.connect();
        rig.device.getDeviceInfo();
        DeviceInfo info = (DeviceInfo) rig.take("onGetDeviceInfo")[3];
        // Used memory in KB: the two recordings total 103000 ms, which is 5150 packets of 166
        // bytes, or 854900 bytes. Integer division by 1024 gives 834.
        int used = (61_000 + 42_000) / 20 * 166 / 1024;
        // 0 in the recording field: nothing is being recorded, since settings.current is unset
        // here.
        assertEquals(Arrays.asList(57, "04.45", "b3an000000000001", 0, rig.settings.totalKb, rig.settings.totalKb - used),
                Arrays.asList(info.getDeviceBattery(), info.getFirmwareVersion(), info.getSerialNumber(),
                        info.getRecording(), info.getTotalMemoryKB(), info.getFreeMemoryKB()));
        // Out of range, the next request goes unanswered and ends in error code 3.
        rig.bean.settings.inRange = false;
        rig.device.getDeviceInfo();
        assertEquals(3, rig.take("onGetDeviceInfoError")[3]);
    }

    @Test public void syncTimeSetsTheBeansClock() throws Exception {
        rig.connect();
        long utc = System.currentTimeMillis() / 1000 + 3600;
        Method syncTime = null; // syncTime(UInt): Java reaches it under its JVM name
        // Kotlin gives functions with an unsigned parameter a mangled JVM name, so the method is
        // matched by prefix. If none matched, invoke would throw a NullPointerException.
        for (Method m : D3200Device.class.getMethods()) if (m.getName().startsWith("syncTime-")) syncTime = m;
        // The cast keeps the low 32 bits, the same bits the UInt parameter carries.
        syncTime.invoke(rig.device, (int) utc);
        assertEquals(true, rig.take("onSyncTimeResult")[3]);
        // clock() is in milliseconds. It must be within 2 s of the time sent.
        assertEquals(utc, rig.bean.clock() / 1000, 2);
    }

    @Test public void resetSucceedsAndDropsTheLink() throws Exception {
        rig.connect();
        rig.device.resetDevice();
        assertEquals(true, rig.take("onResetDeviceResult")[3]);
        rig.take("disconnected");
        // Besides dropping the link, reset wipes every recording the bean held.
        assertTrue(rig.bean.settings.recordings.isEmpty());
    }

    @Test public void bindIsConfirmedOnTheBeanAndUnbindDropsTheLink() throws Exception {
        rig.connect();
        rig.device.bindingDevice(true);
        rig.take("onSendBindingDeviceCMDSuccess");
        rig.take("onDeviceBindConfirm");
        rig.device.bindingDevice(false);
        rig.take("onSendUnbindingDeviceCMDSuccess");
        rig.take("disconnected");
        assertFalse(rig.bean.settings.bound);
    }

    @Test public void bindUnconfirmedOnTheBeanTimesOut() throws Exception {
        rig.settings.confirmBind = false;
        rig.connect();
        Field window = D3200Device.class.getDeclaredField("mBindingTimeoutSeconds"); // 60 s; no setting reaches it
        window.setAccessible(true);
        // A 1 s window makes the unconfirmed bind end in error code 3 without a 60 s wait.
        window.setLong(rig.device, 1);
        rig.device.bindingDevice(true);
        rig.take("onSendBindingDeviceCMDSuccess");
        assertEquals(3, rig.take("onBindingDeviceError")[3]);
    }

    @Test public void findMyIsSwitchedOnTheBean() throws Exception {
        rig.connect();
        rig.device.setFindMyEnable(true);
        assertEquals(true, rig.take("onFindMyEnableResult")[3]);
        assertTrue(rig.bean.settings.findMy);
    }

    @Test public void pauseAndResumeReachTheRecording() throws Exception {
        rig.settings.current = new Bean.Recording(1_700_000_200, 0);
        rig.connect();
        rig.device.pauseRecord();
        assertEquals(2, rig.take("onAudioRecordStatusChanged")[3]);
        rig.device.startRecord(); // what resumeRecord sends
        assertEquals(1, rig.take("onAudioRecordStatusChanged")[3]);
    }

    @Test public void fileListComesOverTwoPages() throws Exception {
        // Ten recordings 100 s apart, plus the two from phone(), make twelve, enough to need a
        // second page.
        for (int i = 0; i < 10; i++) rig.settings.recordings.add(new Bean.Recording(1_700_001_000 + 100 * i, 20_000));
        rig.connect();
        rig.device.getAllAudioRecordFiles();
        Object[] e = rig.take("onReceiveOfflineFile");
        List<FileInfoModel> files = ((OfflineFileData) e[3]).getFileInfoList();
        // Index 4 must be true on the single event that carries all twelve files.
        assertEquals(true, e[4]);
        assertEquals(12, files.size());
        FileInfoModel first = files.get(0), last = files.get(11);
        // End time is start plus 61 s. Size is 61000 / 20 = 3050 packets of 166 bytes, 506300. The
        // last file starts at 1_700_001_000 + 900.
        assertEquals(Arrays.asList(1_700_000_000, 1_700_000_061, 61_000, 61_000 / 20 * 166, 1_700_001_900),
                Arrays.asList(first.getTime(), first.getEndTime(), first.getDuration(), first.getSize(), last.getTime()));
    }

    @Test public void deleteRemovesOneAndTheBeanRefusesAnUnknownOne() throws Exception {
        rig.connect();
        // One time the bean holds and one it does not. Each gets its own result event, in the
        // order asked.
        rig.device.deleteFiles(new ArrayList<>(Arrays.asList(1_700_000_000, 1_699_999_999)));
        Object[] a = rig.take("onDeleteFileResult"), b = rig.take("onDeleteFileResult");
        assertEquals(Arrays.asList(1_700_000_000, true, 1_699_999_999, false), Arrays.asList(a[3], a[4], b[3], b[4]));
        rig.device.getAllAudioRecordFiles();
        List<FileInfoModel> left = ((OfflineFileData) rig.take("onReceiveOfflineFile")[3]).getFileInfoList();
        assertEquals(1, left.size());
        // Only the recording that was not deleted remains.
        assertEquals(1_700_000_100, left.get(0).getTime());
    }

    @Test public void dataTransferringWhileRealtimeAudioRuns() throws Exception {
        rig.settings.current = new Bean.Recording(1_700_000_200, 0);
        rig.connect();
        assertFalse(transferring());
        rig.device.getDeviceInfo();
        rig.take("onGetDeviceInfo"); // the bean is recording
        rig.device.acquireRealtimeAudioData(rig.app.getFilesDir() + "/");
        // Waits for the transfer-state event so the flag is read after realtime audio has started.
        rig.take("onDeviceTransferStateChanged");
        assertTrue(transferring());
        rig.device.disconnect();
        rig.take("disconnected");
        // Disconnecting clears both transfer flags.
        assertFalse(transferring());
    }

    /** What SoundcoreSDK.isDataTransferring answers behind its licence check. */
    private boolean transferring() {
        return rig.device.isDataTransferring().getValue() || rig.device.getMIsRealtimeTransferring().getValue();
    }

    @Test public void batteryAndChargingPushesReachTheApp() throws Exception {
        rig.connect();
        // Battery and charging changes are pushed by the bean without any request from the app.
        rig.bean.battery(41);
        assertEquals(41, rig.take("onBatteryInfoChanged")[3]);
        rig.bean.charging(true);
        assertEquals(1, rig.take("onDeviceChargingStatusChanged")[3]);
    }
}
