package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import com.dortevex.soundcore.spplink.ApplicationContextHelper;
import com.dortevex.soundcore.spplink.SoundcoreSDK;
import com.dortevex.soundcore.spplink.listener.SoundcoreBusinessCallback;
import com.dortevex.soundcore.spplink.model.BleDeviceModel;
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener;
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult;
import com.norvovo.stubs.Bean;
import com.norvovo.stubs.BeanSpp;
import com.norvovo.stubs.KeyStoreStandIn;
import com.dortevex.soundcore.spplink.listener.FileTransferError;
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The bean's audio jobs S14 (realtime audio) and S15 (offline files over BLE and SPP) behind the licence check, as in
 * BeanControlTest: the device DeviceSVCImp.getDevice gives, the bean stand-in, results through the registered business
 * callback. The bean's recordings are Opus packets of its sound (-Dbean.wav, or a tone).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeanSpp.class)
public class BeanAudioTest {
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final Bean.Settings settings = new Bean.Settings();
    private Application app;
    private Bean bean;
    private D3200Device device;

    @Before public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        ApplicationContextHelper.INSTANCE.application(app);
        KeyStoreStandIn.install();
        SoundcoreSDK.Companion.getProxy().registerBusinessCallback((SoundcoreBusinessCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SoundcoreBusinessCallback.class}, (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : "app";
                    record(m.getName(), a);
                    return null;
                }));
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

    /** Waits (running the main looper) for the first event of that name that matches, and takes it. */
    private Object[] take(String name, Predicate<Object[]> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            for (Object[] e : events) {
                if (e[0].equals(name) && match.test(e)) {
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

    private Object[] take(String name) throws InterruptedException { return take(name, e -> true); }

    /** Switches the bean on and links to it. */
    private void connect() throws InterruptedException {
        bean = new Bean(settings).powerOn();
        link();
    }

    /** Scans, connects (BLE link and handshake). */
    private void link() throws InterruptedException {
        SoundcoreDevice.Companion.search(true, true, new ArrayList<>(), new OnReceiveScanResult() {
            @Override public void onScanSuccess(BleDeviceModel found) { record("found", found); }
            @Override public void onScanError(int code) { record("scanError", code); }
        });
        BleDeviceModel found = (BleDeviceModel) take("found")[1];
        SoundcoreDevice.Companion.stopSearch();
        device = (D3200Device) DeviceSVCImp.Companion.getDevice(found.getMacAddress(), found.getUuid());
        device.connect(new OnSppConnectStateChangeListener() {
            @Override public void onSppConnected(String mac, String name) { record("connected", mac); }
            @Override public void onSppDisconnected(String mac, Integer code, String message) { record("disconnected", mac); }
        });
        take("connected");
    }

    private static byte[] concat(List<byte[]> packets) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        packets.forEach(all::writeBytes);
        return all.toByteArray();
    }

    @Test public void realtimeAudioGivesTheBeansPacketsInOrderAndANewFileRollsOver() throws Exception {
        Bean.Recording first = new Bean.Recording(1_700_000_200, 400);
        first.marks.add(4); // a mark inside a slice: the records after it are not marked
        settings.current = first;
        connect();
        device.getDeviceInfo();
        take("onGetDeviceInfo"); // the bean is recording
        device.acquireRealtimeAudioData(app.getFilesDir() + "/");
        List<Object[]> got = new ArrayList<>();
        for (int i = 0; i < 30; i++) got.add(take("onReceiveAudioFragment"));
        Bean.Recording second = bean.audio.newRecording();
        Object[] e;
        do got.add(e = take("onReceiveAudioFragment")); while ((int) e[3] != second.start || (int) e[6] < 4);
        List<byte[]> one = bean.audio.packets(first), two = bean.audio.packets(second);
        int n = 0;
        for (Object[] f : got) {
            boolean inFirst = n < one.size();
            int seq = inFirst ? n : n - one.size();
            assertEquals(inFirst ? first.start : second.start, f[3]);
            assertEquals(seq, f[6]);
            assertArrayEquals((inFirst ? one : two).get(seq), (byte[]) f[4]);
            assertEquals(inFirst && seq == 4, f[7]);
            n++;
        }
    }

    @Test public void shortFilesSyncOverBleToTheirOpusFilesAndAMissingOneIsReported() throws Exception {
        Bean.Recording r = new Bean.Recording(1_700_000_300, 1000);
        r.marks.add(20);
        settings.recordings.add(r);
        int missing = 1_699_000_000;
        connect();
        String dir = app.getFilesDir() + "/";
        device.startTransferAudioFile(List.of(new FileInfoModel(missing, 0, 0, 1000, 0), new FileInfoModel(r.start, 0, 0, 1000, 0)), dir, 60_000);
        assertEquals(FileTransferError.FILE_NOT_EXISTS, take("onTransferFileError", e -> (int) e[3] == missing)[4]);
        assertEquals(dir + r.start + ".opus", take("onDecodeFileCompleted")[4]);
        assertArrayEquals(concat(bean.audio.packets(r)), Files.readAllBytes(Paths.get(dir + r.start + ".opus")));
        Object[] p = take("onTransferFileProgress", e -> (boolean) e[7]); // a marked slice reports at once
        assertEquals(List.of(r.start, 50 * 166, 21 * 166, 20), List.of(p[3], p[4], p[5], p[6]));
        List<Object> states = new ArrayList<>();
        for (Object[] e : events) if (e[0].equals("onTransferFileStatusChanged") && (int) e[3] == r.start) states.add(e[4]);
        assertEquals(List.of(1, 2, 4), states);
        assertFalse(device.isDataTransferring().getValue());
    }

    @Test public void aLongFileSyncsOverSppAndResumesWhereTheBrokenTransferStopped() throws Exception {
        Bean.Recording r = new Bean.Recording(1_700_000_400, 8000); // 400 packets, longer than openBTTime
        settings.recordings.add(r);
        connect();
        String dir = app.getFilesDir() + "/";
        List<FileInfoModel> files = List.of(new FileInfoModel(r.start, 0, 0, 8000, 0));
        bean.audio.leaveAfter = 350; // the wearer walks away
        device.startTransferAudioFile(files, dir, 1000);
        assertEquals(true, take("onConnectSPPLinkStatusChanged")[3]);
        assertEquals(FileTransferError.DEVICE_DISCONNECTED, take("onTransferFileError")[4]);
        settings.inRange = true; // and comes back
        link();
        events.clear();
        device.startTransferAudioFile(files, dir, 1000);
        assertEquals(true, take("onConnectSPPLinkStatusChanged")[3]);
        Object[] resumed = take("onTransferFileProgress"); // from the head: what the broken transfer kept
        assertEquals(List.of(256 * 166, -1), List.of(resumed[5], resumed[6])); // records reach the file 256 at a time
        assertEquals(dir + r.start + ".opus", take("onDecodeFileCompleted")[4]);
        assertArrayEquals(concat(bean.audio.packets(r)), Files.readAllBytes(Paths.get(dir + r.start + ".opus")));
        assertEquals(false, take("onConnectSPPLinkStatusChanged")[3]);
    }

    @Test public void aLongFileGoesOverBleWhenTheSppLinkCannotOpen() throws Exception {
        Bean.Recording r = new Bean.Recording(1_700_000_500, 2000);
        settings.recordings.add(r);
        connect();
        BeanSpp.stop(BeanSpp.DATA); // the bean's classic radio does not answer
        String dir = app.getFilesDir() + "/";
        device.startTransferAudioFile(List.of(new FileInfoModel(r.start, 0, 0, 2000, 0)), dir, 1000);
        assertEquals(dir + r.start + ".opus", take("onDecodeFileCompleted")[4]);
        assertArrayEquals(concat(bean.audio.packets(r)), Files.readAllBytes(Paths.get(dir + r.start + ".opus")));
    }
}
