/*
 * Calls the SDK entry points that run without a licence or a paired device. The proxy's version
 * and product code must match the companion's static accessors. close must empty DeviceSVCImp's
 * device cache, so the next getDevice for the same MAC and UUID builds a new D3200Device instead
 * of returning the cached one.
 */
package com.dortevex.soundcore.spplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortevex.soundcore.spplink.base.SoundcoreInterface;
import com.dortevex.soundcore.spplink.device.D3200Device;
import com.dortevex.soundcore.spplink.device.DeviceSVCImp;
import com.dortevex.soundcore.spplink.device.SoundcoreDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S1 version and product code, S21 close: the calls that need no licence and no device. */
@RunWith(RobolectricTestRunner.class)
public class SdkEntryTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01", UUID = "020cf5da-0000-1000-8000-00805f9b34fb";

    @Test public void versionAndProductCode() {
        SoundcoreInterface sdk = SoundcoreSDK.Companion.getProxy();
        assertEquals("V1.3.02", sdk.getVersion());
        assertEquals("D3200", sdk.getProductCode());
        assertEquals(sdk.getVersion(), SoundcoreSDK.Companion.getVersion());
        assertEquals(sdk.getProductCode(), SoundcoreSDK.Companion.getProductCode());
    }

    @Test public void closeDropsTheDevices() {
        SoundcoreDevice device = DeviceSVCImp.Companion.getDevice(MAC, UUID);
        assertTrue(device instanceof D3200Device);
        // A second lookup with the same MAC and UUID returns the instance cached by the first.
        assertSame(device, DeviceSVCImp.Companion.getDevice(MAC, UUID));
        SoundcoreSDK.Companion.getProxy().close();
        // After close, peekDevice finds nothing for the MAC.
        assertNull(DeviceSVCImp.Companion.getINSTANCE().peekDevice(MAC));
        assertNotSame(device, DeviceSVCImp.Companion.getDevice(MAC, UUID));
        // Closing again drops the device created on the line above, as the first close did.
        SoundcoreSDK.Companion.getProxy().close();
    }
}
