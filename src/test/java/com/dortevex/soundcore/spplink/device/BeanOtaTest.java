/*
 * Covers updating the bean's firmware through the SDK's OTA code. Each test connects a bean with a
 * BeanOta handler and builds firmware files of seeded random bytes. Every OTAProgressCallback call
 * is recorded as a rig event through a dynamic proxy. An update either starts through
 * startCombinedOta, which first decides on the bean's device info, or runs directly through an
 * OtaServiceImpl. Checks compare the images the handler received with the files, and the states
 * reported with the expected order.
 */
package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevex.soundcore.spplink.SoundcoreSDK;
import com.dortevex.soundcore.spplink.base.SDKManagerImp;
import com.dortevex.soundcore.spplink.service.ota.BesOtaProtocol;
import com.dortevex.soundcore.spplink.service.ota.FirmwarePackage;
import com.dortevex.soundcore.spplink.service.ota.OTAError;
import com.dortevex.soundcore.spplink.service.ota.OTAProgressCallback;
import com.dortevex.soundcore.spplink.service.ota.OtaServiceImpl;
import com.norvovo.stubs.Bean;
import com.norvovo.stubs.BeanOta;
import com.norvovo.stubs.BeanSpp;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bean's firmware update behind the licence check, on the bean stand-in (its OTA link through BeanSpp). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeanSpp.class)
public class BeanOtaTest {
    private BeanRig rig;
    /**
     * Handles the bean's OTA traffic and keeps the images it received. It is closed before rig in
     * away().
     */
    private BeanOta ota;

    @Before public void phone() throws Exception {
        rig = new BeanRig();
        Bean bean = new Bean(rig.settings);
        ota = new BeanOta(bean);
        rig.connect(bean);
    }

    @After public void away() throws Exception {
        ota.close();
        rig.close();
    }

    /** The OTA callback: each call recorded as an event named "ota." + method. */
    private OTAProgressCallback otaCallback() {
        return (OTAProgressCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OTAProgressCallback.class},
                (p, m, a) -> {
                    // Object methods are answered without recording anything: hashCode 0, equals
                    // by identity, toString "ota". Only the callback's own methods become events.
                    if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : "ota";
                    // Records the call name with its arguments. states() reads them back as e[1]
                    // and e[2].
                    rig.record("ota." + m.getName(), a);
                    return null;
                });
    }

    private File firmware(String name, int size) throws Exception {
        byte[] b = new byte[size];
        // Seeded with the size, so a given size gives the same bytes on every run.
        new Random(size).nextBytes(b);
        File f = new File(rig.app.getFilesDir(), name);
        Files.write(f.toPath(), b);
        return f;
    }

    @Test public void startCombinedOtaDecidesOnTheBeansDeviceInfo() throws Exception {
        FirmwarePackage newer = new FirmwarePackage("04.46", "01.01", "bt.bin", "wifi.bin");
        // Each case gives a battery level, a current recording, a package and the expected error.
        // Battery 2 is refused. 04.45 matches the firmware the bean reports, so there is nothing
        // newer. A running recording blocks the update.
        Object[][] cases = {
                {2, null, newer, OTAError.BATTERY_TOO_LOW},
                {80, null, new FirmwarePackage("04.45", "01.01", "bt.bin", "wifi.bin"), OTAError.FIRMWARE_UP_TO_DATE},
                {80, new Bean.Recording(1_700_000_200, 0), newer, OTAError.DEVICE_RECORDING}};
        for (Object[] c : cases) {
            rig.settings.battery = (Integer) c[0];
            rig.settings.current = (Bean.Recording) c[1];
            // The SDK keeps the task; its own device-info request stops at the licence check, the device's goes out.
            SoundcoreSDK.Companion.getProxy().startCombinedOta(rig.settings.mac, Bean.SERVICE, (FirmwarePackage) c[2], otaCallback());
            rig.device.getDeviceInfo();
            // The device's own info reply reaches the pending task, which ends with the case's
            // error.
            assertEquals(c[3], rig.take("ota.onError")[1]);
        }
        rig.device.getDeviceInfo(); // the task is gone: device info reaches the app again
        rig.take("onGetDeviceInfo");
    }

    @Test public void anotherDevicesPendingUpdateLeavesTheBeansDeviceInfoToTheApp() throws Exception {
        FirmwarePackage newer = new FirmwarePackage("04.46", "01.01", "bt.bin", "wifi.bin");
        // the task waits for AA:BB:CC:DD:EE:FF's device info (its request stops at the licence check)
        SoundcoreSDK.Companion.getProxy().startCombinedOta("AA:BB:CC:DD:EE:FF", Bean.SERVICE, newer, otaCallback());
        rig.device.getDeviceInfo();
        // The bean's info still reaches the app, with its MAC at index 1, because the task waits
        // for another address.
        assertEquals(rig.settings.mac, rig.take("onGetDeviceInfo")[1]);
    }

    /** What SDKManagerImp.startFirmware does behind the licence check: an OtaServiceImpl for the phase, then enterOta. */
    private void update(FirmwarePackage pkg, boolean wifi, OTAProgressCallback cb) {
        // Built with the device, the protocol object, fixed numeric settings and the device's
        // Bluetooth thread manager.
        OtaServiceImpl service = new OtaServiceImpl(rig.device, BesOtaProtocol.INSTANCE, 240, 5_000L, 3, rig.device.getBluetoothThreadManager());
        service.setCallback(cb);
        rig.device.setOtaListener(cb);
        // Dispatch is registered before enterOta, so the service is hooked up before the update
        // starts.
        service.registerDispatch();
        service.enterOta(pkg, wifi);
    }

    /** The states reported, in order; no error on the way; the last progress. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Stays -1 if no progress was reported, which would make the last entry "progress -1".
        int last = -1;
        for (Object[] e : rig.events) {
            if (e[0].equals("ota.onStateChanged")) states.add(e[1] + " " + e[2]);
            if (e[0].equals("ota.onProgress")) last = (Integer) e[1];
            // Fails on any error event and prints it.
            assertTrue(Arrays.toString(e), !e[0].equals("ota.onError"));
        }
        states.add("progress " + last);
        return states;
    }

    @Test public void wifiThenBtUpdateCompletesAndARefusedSegmentIsResent() throws Exception {
        // The BT image is 32_769 bytes, one past 32768, so it does not end on a power-of-two
        // boundary.
        File wifi = firmware("wifi.bin", 5_000), bt = firmware("bt.bin", 32_769);
        FirmwarePackage pkg = new FirmwarePackage("04.46", "01.01", bt.getPath(), wifi.getPath());
        // With noisyPackets at 1, exactly one refused segment is expected. The images must still
        // arrive whole, so that segment was sent again.
        ota.noisyPackets = 1;
        // both images: the combined wrapper that SDKManagerImp.startCombinedOta puts around the app's callback
        update(pkg, true, new SDKManagerImp.CombinedOTAWrapper(rig.settings.mac, Bean.SERVICE, pkg, otaCallback(), SDKManagerImp.Companion.getINSTANCE()));
        // Waits up to 20 s for completion.
        rig.take("ota.onCompleted", 20_000);
        assertArrayEquals(Files.readAllBytes(wifi.toPath()), ota.wifiImage);
        assertArrayEquals(Files.readAllBytes(bt.toPath()), ota.btImage);
        assertEquals(1, ota.refused);
        // Wi-Fi goes first, then BT, each through entering, transferring and completed, ending at
        // progress 100.
        assertEquals(Arrays.asList("ENTERING_OTA_MODE WIFI", "TRANSFERRING WIFI", "COMPLETED WIFI",
                "ENTERING_OTA_MODE BT", "TRANSFERRING BT", "COMPLETED BT", "progress 100"), states());
    }

    @Test public void btUpdateGoesOverBleWhenTheOtaLinkCannotOpen() throws Exception {
        // Closing the OTA handler first leaves no OTA link to open, so the update must take BLE.
        // The images the handler received can still be read after close.
        ota.close();
        File bt = firmware("bt.bin", 300);
        // A BT-only package with no Wi-Fi path, and wifi false.
        update(new FirmwarePackage("04.46", null, bt.getPath(), null), false, otaCallback());
        rig.take("ota.onCompleted", 10_000);
        assertArrayEquals(Files.readAllBytes(bt.toPath()), ota.btImage);
        assertEquals(Arrays.asList("ENTERING_OTA_MODE BT", "TRANSFERRING BT", "COMPLETED BT", "progress 100"), states());
    }
}
