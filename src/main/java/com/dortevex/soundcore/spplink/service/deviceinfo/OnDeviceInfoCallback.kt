/*
 * Receives every outcome from DeviceInfoDispatch: a parsed DeviceInfo or error code, reset and
 * time-sync success flags, and battery and charging-status pushes.
 */
package com.dortevex.soundcore.spplink.service.deviceinfo

interface OnDeviceInfoCallback {

    fun onGetDeviceInfo(deviceInfo: DeviceInfo)
    fun onGetDeviceInfoError(errorCode: Int)
    fun onResetDeviceResult(result: Boolean)
    fun onSyncTimeResult(result: Boolean)
    fun onBatteryInfoChanged(deviceBattery: Int, chargingBoxBattery: Int)
    fun onDeviceChargingStatusChanged(deviceChargingStatus: Int, chargingBoxChargingStatus: Int)

}
