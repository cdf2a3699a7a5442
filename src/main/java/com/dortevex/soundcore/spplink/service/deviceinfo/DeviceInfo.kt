/*
 * Holds one decoded snapshot of the earphone and charging box status as mutable fields, filled by
 * DeviceInfoDispatch from a device-info response. Most fields stay null until that parse sets
 * them.
 */
package com.dortevex.soundcore.spplink.service.deviceinfo

/**
 * 设备信息
 */
class DeviceInfo {
    // 设备连接状态
    var deviceConnectStatus: Int? = null
    // 耳机电池电量
    var deviceBattery: Int = 0
    /**
     * DeviceInfoDispatch copies its single battery byte into deviceBattery, leftBattery and
     * rightBattery, so after that parse both sides hold the same value.
     */
    var leftBattery: Int? = null
    var rightBattery: Int? = null
    /**
     * Both flags start as false rather than null, and the parser sets both to true only when
     * deviceChargingStatus is 1.
     */
    var isRightCharging: Boolean? = false
    var isLeftCharging: Boolean? = false
    // 耳机充电状态, 1: 充电中
    var deviceChargingStatus: Int? = null
    // 设备固件版本
    var firmwareVersion: String? = null
    // 设备序列号
    var serialNumber: String? = null
    // 总存储空间(KB)
    var totalMemoryKB: Int? = null
    // 剩余存储空间(KB)
    var freeMemoryKB: Int? = null
    // 充电舱信息
    var chargingBoxInfo: ChargingBoxInfo = ChargingBoxInfo()
    // 耳机颜色ID
    var deviceColor: Int? = null
    // 自动关机开关
    var autoPowerOffSwitch: Int? = null
    var autoPowerOffIndex: Int? = null

    // 拿起耳机时指示灯状态
    var pickupIndicatorLightStatus: Int? = null
    //耳机 1录音中
    var recording: Int? = null
    var wifiFirmwareVersion: String? = null
    var isTwsStatus: Boolean? = null
    /**
     * Stays 0 unless recording is 1 and the packet carries the optional tail, in which case it
     * holds the int read after the two tail bytes.
     */
    var recodingOriginalTime = 0


    override fun toString(): String {
        return "DeviceInfo(deviceConnectStatus=$deviceConnectStatus, deviceBattery=$deviceBattery, " +
                "deviceChargingStatus=$deviceChargingStatus, firmwareVersion=$firmwareVersion, " +
                "serialNumber=$serialNumber, totalMemoryKB=$totalMemoryKB, " +
                "freeMemoryKB=$freeMemoryKB, chargingBoxInfo=$chargingBoxInfo, " +
                "deviceColor=$deviceColor, autoPowerOffSwitch=$autoPowerOffSwitch, " +
                "autoPowerOffIndex=$autoPowerOffIndex, pickupIndicatorLightStatus=$pickupIndicatorLightStatus, recording=$recording, wifiFirmwareVersion=$wifiFirmwareVersion, leftBattery=$leftBattery, rightBattery=$rightBattery, isRightCharging=$isRightCharging, isLeftCharging=$isLeftCharging, isTwsStatus=$isTwsStatus, " +
                "recodingOriginalTime=$recodingOriginalTime" +
                ")"
    }
}
