/*
 * Checks two rules under Robolectric on hand-built input. One is which BLE adverts
 * BlueDeviceModelHelper.transferBle turns into a BleDeviceModel, and the MAC it reads, with
 * AndroidUtils matching a MAC against the same advert. The other is how DeviceInfoDispatch parses
 * a device-info frame into DeviceInfo or reports an error. advert() writes raw advertising bytes
 * and lets ScanRecord.parseFromBytes parse them. frame() wraps a payload with
 * SdkLinkTest.deviceFrame, and a dynamic proxy collects every dispatch callback into a list.
 */
package com.dortevex.soundcore.spplink.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import com.dortevex.soundcore.spplink.helper.BlueDeviceModelHelper;
import com.dortevex.soundcore.spplink.model.BleDeviceModel;
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo;
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfoDispatch;
import com.dortevex.soundcore.spplink.service.deviceinfo.OnDeviceInfoCallback;
import com.dortevex.soundcore.spplink.service.link.SdkLinkTest;
import com.dortevex.soundcore.spplink.utils.AndroidUtils;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the bean jobs rest on: which adverts the scan takes and the MAC it reads from them; device-info parsing. */
@RunWith(RobolectricTestRunner.class)
public class BeanRulesTest {
    /**
     * The service UUID the scan accepts; below, an advert with another UUID, even one sharing the
     * f5da part, is refused.
     */
    private static final String BEAN = "020cf5da-0000-1000-8000-00805f9b34fb";

    /** An advert with one 128-bit service UUID and manufacturer data (company id, then data), seen from C0:FF:EE:00:32:01. */
    private static ScanResult advert(String service, int company, int... data) {
        // Advertising data is a run of structures, each a length byte counting the type byte plus
        // its data, then the type and the data.
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        UUID u = UUID.fromString(service);
        // BLE carries a 128-bit UUID with all 16 bytes reversed, so the low 64 bits go first, each
        // half little-endian.
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        // Flags structure (type 0x01, value 0x06), then the head of a complete 128-bit UUID list
        // (type 0x07); 17 is one type byte plus 16 UUID bytes.
        a.writeBytes(new byte[] {2, 0x01, 0x06, 17, 0x07});
        a.writeBytes(uuid.array());
        // Manufacturer-specific structure (type 0xFF): its length counts type and two company-id
        // bytes plus the data, and the company id goes low byte first, so 0x2211 is sent as 11 22.
        a.writeBytes(new byte[] {(byte) (3 + data.length), (byte) 0xFF, (byte) company, (byte) (company >> 8)});
        for (int d : data) a.write(d);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:32:01"),
                ScanRecord.parseFromBytes(a.toByteArray()), -60, 0);
    }

    private static BleDeviceModel taken(ScanResult r) { return BlueDeviceModelHelper.Companion.transferBle(r); }

    @Test public void scanTakesBeanAdvertsAndReadsTheMacFromManufacturerData() {
        // Manufacturer bytes are 11 22 33 44 55 66 9A; the first six, company id included, give
        // the MAC 11:22:33:44:55:66.
        ScanResult bean = advert(BEAN, 0x2211, 0x33, 0x44, 0x55, 0x66, 0x9A);
        BleDeviceModel m = taken(bean);
        // The SPP MAC is the advertiser's address C0:FF:EE:00:32:01 with its last byte one lower.
        assertEquals(Arrays.asList("11:22:33:44:55:66", "C0:FF:EE:00:32:00", "1", "1", "10"),
                Arrays.asList(m.getMacAddress(), m.getSppMacAddress(), m.getDeviceColor(), m.getBindingStatus(), m.getChannelID()));
        assertTrue(AndroidUtils.Companion.getMacAddressFromScanResult("11:22:33:44:55:66", bean));
        // A MAC one digit off fails to match the same advert.
        assertFalse(AndroidUtils.Companion.getMacAddressFromScanResult("11:22:33:44:55:67", bean));

        ScanResult other = advert("0000180d-0000-1000-8000-00805f9b34fb", 0x2211, 0x33, 0x44, 0x55, 0x66);
        // The MAC bytes are the same as the accepted advert; only the service UUID differs.
        assertNull(taken(other));
        assertFalse(AndroidUtils.Companion.getMacAddressFromScanResult("11:22:33:44:55:66", other));
        assertNull(taken(advert("0a0bf5da-0000-1000-8000-00805f9b34fb", 0x2211, 0x33, 0x44, 0x55, 0x66))); // F5DA, not the bean
        // Company id plus three data bytes is five bytes, one short of a six-byte MAC.
        assertNull(taken(advert(BEAN, 0x2211, 0x33, 0x44, 0x55))); // too short for a MAC
        // The first six bytes equal the accepted advert's, so only the bytes after them cause the
        // refusal.
        assertNull(taken(advert(BEAN, 0x2211, 0x33, 0x44, 0x55, 0x66, 0, 0, 's', 'o', 'u', 'n', 'd', 'c'))); // marked
    }

    /** A device-info frame (group 01, id 01) as the bean sends it. */
    private static byte[] frame(byte[] payload) { return SdkLinkTest.deviceFrame(0x01, 0x01, payload); }

    @Test public void deviceInfoReadsTheFixedFieldsAndTheOptionalTail() {
        List<Object[]> got = new ArrayList<>();
        // Every callback, success or error, lands in got as its method name and first argument.
        DeviceInfoDispatch dispatch = new DeviceInfoDispatch((OnDeviceInfoCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OnDeviceInfoCallback.class}, (p, m, a) -> got.add(new Object[] {m.getName(), a[0]})));
        // Payload layout: byte 0, battery at 1, charging at 2, firmware at 3..7, serial at 8..23,
        // total and free memory KB as LE32 at 24 and 28, recording flag at 50, Wi-Fi firmware at
        // 51..55, then a tail from 56 to 61.
        ByteBuffer b = ByteBuffer.allocate(65).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) 57).put((byte) 1).put("04.45".getBytes(StandardCharsets.US_ASCII))
                .put("B3AN000000000001".getBytes(StandardCharsets.US_ASCII)).putInt(4096).putInt(1024);
        b.position(50);
        b.put((byte) 1).put("01.00".getBytes(StandardCharsets.US_ASCII)); // recording, Wi-Fi firmware
        b.put((byte) 1).put((byte) 0).putInt(1_700_000_200); // tail: TWS, ear, recording start

        // 56 bytes ends right after the Wi-Fi firmware, so there is no tail and the recording
        // start reads 0; 65 bytes includes the tail.
        for (int size : new int[] {56, 65}) {
            byte[] f = frame(Arrays.copyOf(b.array(), size));
            dispatch.onReceiveFullPackage(f, f.length);
            DeviceInfo info = (DeviceInfo) got.remove(0)[1];
            // The serial is sent upper case and comes back lower case.
            assertEquals(Arrays.asList(57, 1, "04.45", "b3an000000000001", 4096, 1024, 1, "01.00", size == 56 ? 0 : 1_700_000_200),
                    Arrays.asList(info.getDeviceBattery(), info.getDeviceChargingStatus(), info.getFirmwareVersion(),
                            info.getSerialNumber(), info.getTotalMemoryKB(), info.getFreeMemoryKB(), info.getRecording(),
                            info.getWifiFirmwareVersion(), info.getRecodingOriginalTime()));
        }
        // 30 bytes cuts off inside the free-memory field, which runs from 28 to 31.
        byte[] shortFrame = frame(Arrays.copyOf(b.array(), 30));
        dispatch.onReceiveFullPackage(shortFrame, shortFrame.length);
        // got is empty after the loop's removals, so index 0 is the error callback, here with
        // argument 1.
        assertEquals(Arrays.asList("onGetDeviceInfoError", 1), Arrays.asList(got.get(0)));
    }
}
