/*
 * Routes complete inbound packets by the command id at byte 6 and turns each into a call on
 * OnDeviceInfoCallback. A packet must first pass CommonUtils.isValidPacket and have byte 5 equal
 * to 1, otherwise it is dropped silently. A device-info response is decoded by walking a cursor
 * through fixed-width fields into a new DeviceInfo. Battery and charging pushes read two bytes
 * each. Reset and time-sync replies only carry the success flag taken from byte 4. The class keeps
 * no state between packets, so each packet is handled on its own.
 */
package com.dortevex.soundcore.spplink.service.deviceinfo

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

/**
 * All results leave through mCallback; none of the private handlers return values.
 */
class DeviceInfoDispatch(val mCallback: OnDeviceInfoCallback): OnReceiveFullPackage {
    companion object {
        const val TAG = "DeviceInfoImp"
        /**
         * Index of the first payload byte. onParseDeviceInfo starts its cursor here, and the two
         * push handlers read from the same offset 9 as literals.
         */
        const val CMD_DATA_FIRST_P = 9
    }

    /**
     * Reads fields in a fixed order, advancing cmdDataIndex by each field's width. Traced from 9:
     * status 9, battery 10, charging 11, firmware 12-16, serial 17-32, total memory 33-36, free
     * memory 37-40, box charging 41, box version 42-46, box battery 47, box MAC 48-53, color 54,
     * auto-off switch 55, auto-off index 56, pickup light 57, box light 58, recording 59, WiFi
     * version 60-64, which leaves the cursor at 65.
     */
    private fun onParseDeviceInfo(data: ByteArray, length: Int) {
        // Only very short packets are rejected here. Any packet that ends before the fixed layout
        // does fails during a read and reaches the catch blocks below, which report the same error
        // code 1.
        if (data.size < 11) {
            CommonLogUtil.e(TAG, "onParseDeviceInfo illegal data")
            mCallback.onGetDeviceInfoError(1)
            return
        }
        CommonLogUtil.d(TAG, "onParseDeviceInfo:" +
                "${CommonUtils.bytesToHexString(data, data.size)}${data.size}")

        val deviceInfo = DeviceInfo()
        var cmdDataIndex = CMD_DATA_FIRST_P

        try {
            deviceInfo.deviceConnectStatus = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            val deviceBattery = CommonUtils.byteToInt(data[cmdDataIndex])
            deviceInfo.deviceBattery = deviceBattery
            deviceInfo.leftBattery = deviceBattery
            deviceInfo.rightBattery = deviceBattery
            cmdDataIndex++

            deviceInfo.deviceChargingStatus = CommonUtils.byteToInt(data[cmdDataIndex])
            // Both ear charging flags come from the one status byte and are true only when it
            // equals 1.
            deviceInfo.isRightCharging = deviceInfo.deviceChargingStatus == 1
            deviceInfo.isLeftCharging = deviceInfo.deviceChargingStatus == 1
            cmdDataIndex++

            deviceInfo.firmwareVersion = CommonUtils.readByteArray(
                data, cmdDataIndex, 5
            ).decodeToString().also { cmdDataIndex += 5 }

            val serialNumber = CommonUtils.readByteArray(
                data, cmdDataIndex, 16
            ).decodeToString().also { cmdDataIndex += 16 }
            // The stored serial is lowercased, while the summary log below prints the raw decoded
            // string.
            deviceInfo.serialNumber = serialNumber.lowercase()

            deviceInfo.totalMemoryKB= CommonUtils.readIntLittleEndian(
                data, cmdDataIndex
            ).also { cmdDataIndex += 4 }

            deviceInfo.freeMemoryKB = CommonUtils.readIntLittleEndian(
                data, cmdDataIndex
            ).also { cmdDataIndex += 4 }

            // The charging box values are read into locals first and copied into chargingBoxInfo
            // together once the MAC has been read.
            val chargingBoxIsCharging = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            val chargingBoxVersion = CommonUtils.readByteArray(
                data, cmdDataIndex, 5
            ).decodeToString().also { cmdDataIndex += 5 }

            val chargingBoxBattery = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            val chargingBoxMacAddress = CommonUtils.readByteArray(
                data, cmdDataIndex, 6
            ).joinToString(":") { "%02X".format(it) }.also { cmdDataIndex += 6 }

            deviceInfo.chargingBoxInfo.let {
                it.isCharging = chargingBoxIsCharging == 1
                it.battery = chargingBoxBattery
                it.macAddress = chargingBoxMacAddress
                it.version = chargingBoxVersion
            }

            deviceInfo.deviceColor = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            deviceInfo.autoPowerOffSwitch = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            deviceInfo.autoPowerOffIndex = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            deviceInfo.pickupIndicatorLightStatus = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            deviceInfo.chargingBoxInfo.indicatorLightStatus = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++

            deviceInfo.recording = CommonUtils.byteToInt(data[cmdDataIndex])
            cmdDataIndex++
            deviceInfo.wifiFirmwareVersion = CommonUtils.readByteArray(
                data, cmdDataIndex, 5
            ).decodeToString().also { cmdDataIndex += 5 }
            // Set to true for every parsed packet, whether or not the optional tail is present.
            deviceInfo.isTwsStatus = true

            CommonLogUtil.i(TAG, "data.size:${data.size}  index:$cmdDataIndex ")
            var recodingOriginalTime = 0
            // With the cursor at 65, the tail is read only when the packet holds at least 75
            // bytes. Shorter packets keep recodingOriginalTime at 0 and only log.
            if (data.size > cmdDataIndex + 9) {
                // These two bytes are read to move the cursor but are not stored in deviceInfo.
                val isTwsStatus = CommonUtils.byteToInt(data[cmdDataIndex]) // 暂时不取用该字段
                cmdDataIndex++
                val leftEarIsClose = CommonUtils.byteToInt(data[cmdDataIndex]) // 暂时不取用该字段
                cmdDataIndex++
                if (deviceInfo.recording == 1) {
                    recodingOriginalTime = CommonUtils.readIntLittleEndian(data, cmdDataIndex)
                    deviceInfo.recodingOriginalTime = recodingOriginalTime
                    cmdDataIndex += 4
                    CommonLogUtil.i(TAG, "device is  recording, update recodingOriginalTime value $recodingOriginalTime ")
                }

            } else {
                CommonLogUtil.i(TAG, "low firmware version ${deviceInfo.firmwareVersion}, need upgrade to 04.45")
            }

            CommonLogUtil.i(
                TAG,
                "deviceConnectionState: ${deviceInfo.deviceConnectStatus}, " +
                        "deviceBattery: ${deviceInfo.deviceBattery}, " +
                        "chargingState: ${deviceInfo.deviceChargingStatus}, " +
                        "firmwareVersion: ${deviceInfo.firmwareVersion}, " +
                        "serialNumber: ${serialNumber}, " +
                        "totalStorage: ${deviceInfo.totalMemoryKB}, " +
                        "remainingStorage: ${deviceInfo.freeMemoryKB}, " +
                        "chargingBoxChargingState: ${chargingBoxIsCharging}, " +
                        "chargingBoxVersion: ${chargingBoxVersion}, " +
                        "chargingBoxBattery: ${chargingBoxBattery}, " +
                        "chargingBoxMac: ${chargingBoxMacAddress}, " +
                        "deviceColor: ${deviceInfo.deviceColor}, " +
                        "autoPowerOffSwitch: ${deviceInfo.autoPowerOffSwitch}, " +
                        "autoPowerOffIndex: ${deviceInfo.autoPowerOffIndex}, " +
                        "pickupIndicatorLightState: ${deviceInfo.pickupIndicatorLightStatus}, " +
                        "chargingBoxIndicatorLightState: ${deviceInfo.chargingBoxInfo.indicatorLightStatus}, " +
                        "recording: ${deviceInfo.recording}, " +
                        "wifiVersion: ${deviceInfo.wifiFirmwareVersion}, " +
                        "recodingOriginalTime: ${recodingOriginalTime}"
            )
            // Reached only after every read succeeds, so a failing packet never delivers a partly
            // filled DeviceInfo.
            mCallback.onGetDeviceInfo(deviceInfo)

        } catch (e: IllegalArgumentException) {
            CommonLogUtil.e(TAG, "onParseDeviceInfo failed: ${e.message}")
            mCallback.onGetDeviceInfoError(1)
        } catch (e: IndexOutOfBoundsException) {
            CommonLogUtil.e(TAG, "onParseDeviceInfo out of range: ${e.message}")
            mCallback.onGetDeviceInfoError(1)
        }
    }

    /**
     * 解析电池信息推送
     */
    private fun onReceiveBatteryInfo(data: ByteArray, length: Int) {
        // Needs at least 12 bytes and reads bytes 9 and 10. A short or failing packet is only
        // logged, with no error callback.
        if (data.size < 12) {
            CommonLogUtil.e(TAG, "onReceiveBatteryInfo illegal data, size: ${data.size}")
            return
        }
        try {
            // deviceBattery: byte[9], chargingBoxBattery: byte[10]
            val deviceBattery = CommonUtils.byteToInt(data[9])
            val chargingBoxBattery = CommonUtils.byteToInt(data[10])
            CommonLogUtil.i(TAG, "onReceiveBatteryInfo: deviceBattery=$deviceBattery, chargingBoxBattery=$chargingBoxBattery")
            mCallback.onBatteryInfoChanged(deviceBattery, chargingBoxBattery)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "onReceiveBatteryInfo failed: ${e.message}")
        }
    }

    /**
     * 解析充电状态推送
     */
    private fun onReceiveDeviceChargingStatus(data: ByteArray, length: Int) {
        // Same layout as the battery push: byte 9 is the device status and byte 10 is the box
        // status, passed through as raw ints.
        if (data.size < 12) {
            CommonLogUtil.e(TAG, "onReceiveDeviceChargingStatus illegal data, size: ${data.size}, expected: >= 11")
            return
        }
        try {
            // deviceChargingStatus: byte[9], chargingBoxChargingStatus: byte[10]
            val deviceChargingStatus = CommonUtils.byteToInt(data[9])
            val chargingBoxChargingStatus = CommonUtils.byteToInt(data[10])
            CommonLogUtil.i(TAG, "onReceiveDeviceChargingStatus: deviceChargingStatus=$deviceChargingStatus, chargingBoxChargingStatus=$chargingBoxChargingStatus")
            mCallback.onDeviceChargingStatusChanged(deviceChargingStatus, chargingBoxChargingStatus)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "onReceiveDeviceChargingStatus failed: ${e.message}")
        }
    }

    /**
     * 处理恢复出厂设置结果
     */
    private fun onReceiveResetDeviceResult(result: Boolean) {
        // Passes the flag on unchanged; it is true only when byte 4 of the packet was 1.
        mCallback.onResetDeviceResult(result)
    }

    /**
     * 处理同步时间结果
     */
    private fun onReceiveSyncTimeResult(result: Boolean) {
        // Same pass-through as the reset result, with no payload bytes read.
        mCallback.onSyncTimeResult(result)
    }

    /**
     * 处理完整数据包
     */
    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        // Invalid packets are dropped without any callback, so a caller waiting on a result gets
        // no error.
        if (!CommonUtils.isValidPacket(data, length, 10, TAG)) {
            return
        }
        // Packets whose byte 5 is anything but 1 are ignored before the command id is read.
        if (1.toByte() != data[5]) {
            return
        }

        val commandId = data[6]
        val commandKeyType: Int = CommonUtils.getLowFour(data[4])
        val commandValueType: Int = CommonUtils.getHighFour(data[4])
        // Byte 4 must equal 1 exactly. Any other value, including other nibble combinations,
        // yields false for the reset and sync results.
        val parseSuccess = 1.toByte() == data[4]
        CommonLogUtil.i(TAG, "onReceive DeviceInfo Package, commandId:" +
                "$commandId")
        // Command ids that match no branch fall through with no callback and no log beyond the
        // line above.
        when (commandId) {
            // 读取设备信息
            1.toByte() -> {
                onParseDeviceInfo(data, length)
            }
            // 同步时间
            (-90).toByte() -> {
                onReceiveSyncTimeResult(parseSuccess)
            }
            // 充电状态
            4.toByte() -> {
                onReceiveDeviceChargingStatus(data, length)
            }
            // 电池信息
            3.toByte() -> {
                onReceiveBatteryInfo(data, length)
            }
            // 恢复出厂设置
            (-72).toByte() -> {
                CommonLogUtil.i(TAG, "onReceive COMMAND_ID_RESET_DEVICE, commandId:$commandId")
                onReceiveResetDeviceResult(parseSuccess)
            }
        }
    }
}
