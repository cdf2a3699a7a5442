/*
 * Caches one SoundcoreDevice per MAC address and creates the model on first lookup from the
 * service UUID. Callers reach it through the companion INSTANCE or the companion getDevice.
 */
package com.dortevex.soundcore.spplink.device

import java.util.HashMap

class DeviceSVCImp {

    companion object {
        val INSTANCE = DeviceSVCImp()
        fun getDevice(macAddress: String, uuid: String): SoundcoreDevice? {
            return INSTANCE.getDevice(macAddress, uuid)
        }
    }

    private val mDeviceMap = HashMap<String, SoundcoreDevice>()

    fun getDevice(macAddress: String, uuid: String): SoundcoreDevice? {
        // Lookup is by MAC alone, so once a device is cached, a later call with a different UUID
        // still returns that first device.
        val device: SoundcoreDevice? = mDeviceMap[macAddress]
        if (device == null) {
            // The UUID is lowercased, so the lowercase keys below match either case. An unknown
            // UUID yields null and nothing is cached, so the next call tries again.
            val newDevice = createDeviceService(macAddress, uuid.lowercase())
            newDevice?.let { 
                mDeviceMap[macAddress] = it
                return it
            }
            return null
        }
        return device
    }

    /**
     * Unlike getDevice, this never creates a device.
     */
    fun peekDevice(macAddress: String): SoundcoreDevice? {
        return mDeviceMap[macAddress]
    }

    private fun createDeviceService(macAddress: String, uuid: String): SoundcoreDevice? {
        return when (uuid) {
            "020cf5da-0000-1000-8000-00805f9b34fb" -> D3200Device(macAddress, uuid,
                "66666666-6666-6666-6666-666666666666"
            )
            "0CF12D31-FAC3-4553-BD80-D6832E7D1301".lowercase() -> {
            D1301Device(macAddress, uuid,
                "66666666-6666-6666-6666-666666666666"
            )
            }
            else -> null
        }
    }

    fun deleteAllDevice() {
        mDeviceMap.clear()
    }
}
