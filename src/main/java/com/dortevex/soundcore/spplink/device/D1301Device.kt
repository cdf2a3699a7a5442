/*
 * Device model that plugs a DeviceInfoDispatch into the base class's business process list. It
 * handles that dispatcher's callbacks by forwarding reset and battery results to
 * SoundcoreBusinessDispatch, keyed by this device's MAC address and UUID.
 */
package com.dortevex.soundcore.spplink.device

import com.dortevex.soundcore.spplink.base.SoundcoreBusinessDispatch
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfoDispatch
import com.dortevex.soundcore.spplink.service.deviceinfo.OnDeviceInfoCallback

class D1301Device(macAddress: String, uuid: String, uuidOta: String) :
    SoundcoreDevice(false, macAddress, uuid, uuidOta), OnDeviceInfoCallback{

    val mDeviceInfoImp = DeviceInfoDispatch(this)

    override fun onGetDeviceInfo(deviceInfo: DeviceInfo) {
    }

    override fun onGetDeviceInfoError(errorCode: Int) {
    }

    override fun onSyncTimeResult(result: Boolean) {
    }

    override fun onResetDeviceResult(result: Boolean) {
        SoundcoreBusinessDispatch.INSTANCE.onResetDeviceResult(mMacAddress, mUuid, result)
        if (result) {
            // A successful reset also ends the link from this side, while a failed reset leaves
            // the connection open.
            this.disconnect()
        }
    }

    override fun onBatteryInfoChanged(deviceBattery: Int, chargingBoxBattery: Int) {
        SoundcoreBusinessDispatch.INSTANCE.onBatteryInfoChanged(
            mMacAddress, mUuid, deviceBattery, chargingBoxBattery
        )
    }

    override fun onDeviceChargingStatusChanged(
        deviceChargingStatus: Int,
        chargingBoxChargingStatus: Int
    ) {
    }

    override fun registerBusinessProcess() {
        // The dispatcher was built with this device as its callback, so registering it here routes
        // its results back into the overrides above.
        mDeviceBusinessProcessList.add(mDeviceInfoImp)
    }


}
