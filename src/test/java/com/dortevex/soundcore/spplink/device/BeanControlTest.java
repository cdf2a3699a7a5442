package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import com.dortevex.soundcore.spplink.ApplicationContextHelper;
import com.dortevex.soundcore.spplink.SoundcoreSDK;
import com.dortevex.soundcore.spplink.listener.SoundcoreBusinessCallback;
import com.dortevex.soundcore.spplink.model.BleDeviceModel;
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel;
import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData;
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo;
import com.dortevex.soundcore.spplink.service.encrypt.KeyStorage;
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener;
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult;
import com.norvovo.stubs.Bean;
import com.norvovo.stubs.KeyStoreStandIn;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bean jobs S4-S20 behind the licence check: the device that DeviceSVCImp.getDevice gives, driven against the bean
 * stand-in through Robolectric's Bluetooth shadows, results through the callback registered with
 * SoundcoreSDK.registerBusinessCallback. The bean: battery 57, two recordings.
 */
@RunWith(RobolectricTestRunner.class)
public class BeanControlTest {
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final Bean.Settings settings = new Bean.Settings();
    private Application app;
    private Bean bean;
    private D3200Device device;

    @Before public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        ApplicationContextHelper.INSTANCE.application(app); // what initSDK does first
        KeyStoreStandIn.install();
        SoundcoreSDK.Companion.getProxy().registerBusinessCallback((SoundcoreBusinessCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SoundcoreBusinessCallback.class}, (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : "app";
                    record(m.getName(), a);
                    return null;
                }));
        settings.battery = 57;
        settings.recordings.add(new Bean.Recording(1_700_000_000, 61_000));
        settings.recordings.add(new Bean.Recording(1_700_000_100, 42_000));
    }

    @After public void away() throws Exception {
        if (device != null) {
            device.disconnect();
            device.shutdownBluetoothThreadManager();
        }
        SoundcoreSDK.Companion.getProxy().close();
        if (bean != null) bean.powerOff();
    }

    private void record(String name, Object... args) {
        Object[] e = new Object[1 + (args == null ? 0 : args.length)];
        e[0] = name;
        if (args != null) System.arraycopy(args, 0, e, 1, args.length);
        events.add(e);
    }

    /** Waits (running the main looper) for the first event of that name and takes it. */
    private Object[] take(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            for (Object[] e : events) {
                if (e[0].equals(name)) {
                    events.remove(e);
                    return e;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        List<Object> seen = new ArrayList<>();
        for (Object[] e : events) seen.add(e[0]);
        throw new AssertionError("no " + name + ", saw " + seen);
    }

    /** The app's scan (bleScan and sppScan, no filter) until the bean is found, then stopScan. */
    private BleDeviceModel scan() throws InterruptedException {
        SoundcoreDevice.Companion.search(true, true, new ArrayList<>(), new OnReceiveScanResult() {
            @Override public void onScanSuccess(BleDeviceModel found) { record("found", found); }
            @Override public void onScanError(int code) { record("scanError", code); }
        });
        BleDeviceModel found = (BleDeviceModel) take("found")[1];
        SoundcoreDevice.Companion.stopSearch();
        return found;
    }

    /** Switches the bean on, scans, and connects to what was found (BLE link and handshake). */
    private void link() throws InterruptedException {
        bean = new Bean(settings).powerOn();
        BleDeviceModel found = scan();
        device = (D3200Device) DeviceSVCImp.Companion.getDevice(found.getMacAddress(), found.getUuid());
        device.connect(new OnSppConnectStateChangeListener() {
            @Override public void onSppConnected(String mac, String name) { record("connected", mac); }
            @Override public void onSppDisconnected(String mac, Integer code, String message) { record("disconnected", mac); }
        });
    }

    private void connect() throws InterruptedException {
        link();
        assertEquals(settings.mac, take("connected")[1]);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test public void scanFindsTheBeanByItsAdvertAndStopReportsTwo() throws Exception {
        settings.bound = true;
        bean = new Bean(settings).powerOn();
        BleDeviceModel found = scan();
        assertEquals(Arrays.asList(settings.mac, settings.mac, "bean", "D3200", "1", Bean.SERVICE),
                Arrays.asList(found.getMacAddress(), found.getSppMacAddress(), found.getDeviceName(),
                        found.getProductCode(), found.getBindingStatus(), found.getUuid()));
        assertEquals(2, take("scanError")[1]);
    }

    @Test public void connectAgreesOnASessionKeyAndDisconnectEndsTheLink() throws Exception {
        connect();
        assertEquals(hex(bean.sessionKey()),
                KeyStorage.INSTANCE.getSessionKey(app, settings.mac.replace(':', '_') + "_sessionKey"));
        device.disconnect();
        take("disconnected");
        assertFalse(device.getMIsDeviceConnected());
    }

    @Test public void aWrongSecretFromTheBeanEndsTheLink() throws Exception {
        settings.faultySecret = true;
        link();
        take("disconnected");
        Thread.sleep(700); // a good handshake reports the link 500 ms after the proof
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.stream().noneMatch(e -> e[0].equals("connected")));
    }

    @Test public void deviceInfoCarriesTheBeansStateAndTimesOutOutOfRange() throws Exception {
        connect();
        device.getDeviceInfo();
        DeviceInfo info = (DeviceInfo) take("onGetDeviceInfo")[3];
        int used = (61_000 + 42_000) / 20 * 166 / 1024;
        assertEquals(Arrays.asList(57, "04.45", "b3an000000000001", 0, settings.totalKb, settings.totalKb - used),
                Arrays.asList(info.getDeviceBattery(), info.getFirmwareVersion(), info.getSerialNumber(),
                        info.getRecording(), info.getTotalMemoryKB(), info.getFreeMemoryKB()));
        bean.settings.inRange = false;
        device.getDeviceInfo();
        assertEquals(3, take("onGetDeviceInfoError")[3]);
    }

    @Test public void syncTimeSetsTheBeansClock() throws Exception {
        connect();
        long utc = System.currentTimeMillis() / 1000 + 3600;
        Method syncTime = null; // syncTime(UInt): Java reaches it under its JVM name
        for (Method m : D3200Device.class.getMethods()) if (m.getName().startsWith("syncTime-")) syncTime = m;
        syncTime.invoke(device, (int) utc);
        assertEquals(true, take("onSyncTimeResult")[3]);
        assertEquals(utc, bean.clock() / 1000, 2);
    }

    @Test public void resetSucceedsAndDropsTheLink() throws Exception {
        connect();
        device.resetDevice();
        assertEquals(true, take("onResetDeviceResult")[3]);
        take("disconnected");
        assertTrue(bean.settings.recordings.isEmpty());
    }

    @Test public void bindIsConfirmedOnTheBeanAndUnbindDropsTheLink() throws Exception {
        connect();
        device.bindingDevice(true);
        take("onSendBindingDeviceCMDSuccess");
        take("onDeviceBindConfirm");
        device.bindingDevice(false);
        take("onSendUnbindingDeviceCMDSuccess");
        take("disconnected");
        assertFalse(bean.settings.bound);
    }

    @Test public void bindUnconfirmedOnTheBeanTimesOut() throws Exception {
        settings.confirmBind = false;
        connect();
        Field window = D3200Device.class.getDeclaredField("mBindingTimeoutSeconds"); // 60 s; no setting reaches it
        window.setAccessible(true);
        window.setLong(device, 1);
        device.bindingDevice(true);
        take("onSendBindingDeviceCMDSuccess");
        assertEquals(3, take("onBindingDeviceError")[3]);
    }

    @Test public void findMyIsSwitchedOnTheBean() throws Exception {
        connect();
        device.setFindMyEnable(true);
        assertEquals(true, take("onFindMyEnableResult")[3]);
        assertTrue(bean.settings.findMy);
    }

    @Test public void pauseAndResumeReachTheRecording() throws Exception {
        settings.current = new Bean.Recording(1_700_000_200, 0);
        connect();
        device.pauseRecord();
        assertEquals(2, take("onAudioRecordStatusChanged")[3]);
        device.startRecord(); // what resumeRecord sends
        assertEquals(1, take("onAudioRecordStatusChanged")[3]);
    }

    @Test public void fileListComesOverTwoPages() throws Exception {
        for (int i = 0; i < 10; i++) settings.recordings.add(new Bean.Recording(1_700_001_000 + 100 * i, 20_000));
        connect();
        device.getAllAudioRecordFiles();
        Object[] e = take("onReceiveOfflineFile");
        List<FileInfoModel> files = ((OfflineFileData) e[3]).getFileInfoList();
        assertEquals(true, e[4]);
        assertEquals(12, files.size());
        FileInfoModel first = files.get(0), last = files.get(11);
        assertEquals(Arrays.asList(1_700_000_000, 1_700_000_061, 61_000, 61_000 / 20 * 166, 1_700_001_900),
                Arrays.asList(first.getTime(), first.getEndTime(), first.getDuration(), first.getSize(), last.getTime()));
    }

    @Test public void deleteRemovesOneAndTheBeanRefusesAnUnknownOne() throws Exception {
        connect();
        device.deleteFiles(new ArrayList<>(Arrays.asList(1_700_000_000, 1_699_999_999)));
        Object[] a = take("onDeleteFileResult"), b = take("onDeleteFileResult");
        assertEquals(Arrays.asList(1_700_000_000, true, 1_699_999_999, false), Arrays.asList(a[3], a[4], b[3], b[4]));
        device.getAllAudioRecordFiles();
        List<FileInfoModel> left = ((OfflineFileData) take("onReceiveOfflineFile")[3]).getFileInfoList();
        assertEquals(1, left.size());
        assertEquals(1_700_000_100, left.get(0).getTime());
    }

    @Test public void dataTransferringWhileRealtimeAudioRuns() throws Exception {
        settings.current = new Bean.Recording(1_700_000_200, 0);
        connect();
        assertFalse(transferring());
        device.getDeviceInfo();
        take("onGetDeviceInfo"); // the bean is recording
        device.acquireRealtimeAudioData(app.getFilesDir() + "/");
        take("onDeviceTransferStateChanged");
        assertTrue(transferring());
        device.disconnect();
        take("disconnected");
        assertFalse(transferring());
    }

    /** What SoundcoreSDK.isDataTransferring answers behind its licence check. */
    private boolean transferring() {
        return device.isDataTransferring().getValue() || device.getMIsRealtimeTransferring().getValue();
    }

    @Test public void batteryAndChargingPushesReachTheApp() throws Exception {
        connect();
        bean.battery(41);
        assertEquals(41, take("onBatteryInfoChanged")[3]);
        bean.charging(true);
        assertEquals(1, take("onDeviceChargingStatusChanged")[3]);
    }
}
