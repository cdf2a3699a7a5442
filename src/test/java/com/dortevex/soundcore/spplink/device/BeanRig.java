package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertEquals;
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
import com.norvovo.stubs.KeyStoreStandIn;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the bean jobs behind the licence check: the app's callback registered
 * through SoundcoreSDK.registerBusinessCallback records every event; the device is the one DeviceSVCImp.getDevice
 * gives for what the scan found, connected over BLE with the handshake.
 */
final class BeanRig {
    final List<Object[]> events = new CopyOnWriteArrayList<>();
    final Bean.Settings settings = new Bean.Settings();
    final Application app = RuntimeEnvironment.getApplication();
    Bean bean;
    D3200Device device;
    /** How long take(name) waits. */
    long waitMs = 6000;

    BeanRig() {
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
    }

    void record(String name, Object... args) {
        Object[] e = new Object[1 + (args == null ? 0 : args.length)];
        e[0] = name;
        if (args != null) System.arraycopy(args, 0, e, 1, args.length);
        events.add(e);
    }

    /** Waits (running the main looper) up to the given time for the first event of that name that matches, and takes it. */
    Object[] take(String name, long ms, Predicate<Object[]> match) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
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

    Object[] take(String name, long ms) throws InterruptedException { return take(name, ms, e -> true); }

    Object[] take(String name, Predicate<Object[]> match) throws InterruptedException { return take(name, waitMs, match); }

    Object[] take(String name) throws InterruptedException { return take(name, waitMs); }

    /** The app's scan (bleScan and sppScan, no filter) until the bean is found, then stopScan. */
    BleDeviceModel scan() throws InterruptedException {
        SoundcoreDevice.Companion.search(true, true, new ArrayList<>(), new OnReceiveScanResult() {
            @Override public void onScanSuccess(BleDeviceModel found) { record("found", found); }
            @Override public void onScanError(int code) { record("scanError", code); }
        });
        BleDeviceModel found = (BleDeviceModel) take("found")[1];
        SoundcoreDevice.Companion.stopSearch();
        return found;
    }

    /** Scans and connects to what was found (BLE link and handshake); the link reports "connected" or "disconnected". */
    void link() throws InterruptedException {
        BleDeviceModel found = scan();
        device = (D3200Device) DeviceSVCImp.Companion.getDevice(found.getMacAddress(), found.getUuid());
        device.connect(new OnSppConnectStateChangeListener() {
            @Override public void onSppConnected(String mac, String name) { record("connected", mac); }
            @Override public void onSppDisconnected(String mac, Integer code, String message) { record("disconnected", mac); }
        });
    }

    /** The bean (made by the caller, its parts attached) is switched on; scan, connect, handshake. */
    void connect(Bean bean) throws InterruptedException {
        this.bean = bean.powerOn();
        link();
        assertEquals(settings.mac, take("connected")[1]);
    }

    /** connect(Bean) with a bean of the rig's settings and no extra parts. */
    void connect() throws InterruptedException { connect(new Bean(settings)); }

    void close() throws Exception {
        if (device != null) {
            device.disconnect();
            device.shutdownBluetoothThreadManager();
        }
        SoundcoreSDK.Companion.getProxy().close();
        if (bean != null) bean.powerOff();
    }
}
