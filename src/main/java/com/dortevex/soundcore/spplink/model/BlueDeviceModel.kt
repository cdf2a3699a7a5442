/*
 * Holds one Bluetooth device's descriptive and connection fields as mutable nullable properties
 * that all start null, and BleDeviceModel inherits them unchanged for BLE scan results. toString
 * joins every field into one log line.
 */
package com.dortevex.soundcore.spplink.model

import com.dortevex.soundcore.spplink.utils.toLogSafeMac

/**
 * 蓝牙设备实体
 */
open class BlueDeviceModel {

    var deviceName: String? = null
    var productCode: String? = null
    var macAddress: String? = null
    var sppMacAddress: String? = null
    var deviceColor: String? = null
    var uuid: String? = null
    var bindingStatus: String? = null
    var channelID: String? = null
    var rssi: Int? = null

    override fun toString(): String {
        return "deviceName:$deviceName productCode:$productCode " +
                "macAddress:${macAddress.toLogSafeMac()} " +
                "sppMacAddress:${sppMacAddress.toLogSafeMac()} " +
                "deviceColor:$deviceColor uuid:$uuid bindingStatus:$bindingStatus " +
                "channelID:$channelID rssi:$rssi"
    }
}

/**
 * BLE 扫描结果，字段与 [BlueDeviceModel] 相同。
 */
class BleDeviceModel : BlueDeviceModel()
