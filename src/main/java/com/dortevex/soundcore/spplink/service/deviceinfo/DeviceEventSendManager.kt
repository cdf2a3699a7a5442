/*
 * Builds command frames for one device and hands them to device.sendCommand. Each method logs the
 * action with a masked MAC and asks the companion for a 7-byte header naming the command group and
 * ID. It then sends that header with a payload or with null.
 */
package com.dortevex.soundcore.spplink.service.deviceinfo

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.service.constant.CommandConstant
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

class DeviceEventSendManager(val device: SoundcoreDevice) {

    companion object {
        private const val TAG = "DeviceEventSendManager"

        /**
         * 获取指令
         */
        fun getHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
            // Bytes 0 and 1 are fixed at 0x08 and 0xEE, bytes 2 to 4 are zero, and bytes 5 and 6
            // hold cmdType and cmdId. For example, getDeviceInfo produces 08 EE 00 00 00 01 01.
            val headByte = ByteArray(7)
            headByte[0] = 0x08.toByte()
            headByte[1] = 0xEE.toByte()
            headByte[2] = 0x00.toByte()
            headByte[3] = 0x00.toByte()
            headByte[4] = 0x00.toByte()
            headByte[5] = cmdType
            headByte[6] = cmdId
            return headByte
        }
    }

    //region Device

    /**
     * get device information
     */
    fun getDeviceInfo() {
        CommonLogUtil.i(
            TAG, toLogSafeMac(device.mMacAddress) + " start get device info."
        )
        val headByte = getHeaderByCmdTypeID(
            CommandConstant.COMMAND_GROUP_DEVICE,
            CommandConstant.COMMAND_ID_GET_DEVICE_INFO
        )
        // A null payload means only the header is sent.
        device.sendCommand(headByte, null)
    }

    fun resetDevice() {
        CommonLogUtil.i(TAG, toLogSafeMac(device.mMacAddress) + " start reset device.")
        // This reuses the device group with ID 0xB8, giving the header 08 EE 00 00 00 01 B8.
        val headByte = getHeaderByCmdTypeID(CommandConstant.COMMAND_GROUP_DEVICE,
            CommandConstant.COMMAND_ID_RESET_DEVICE
        )
        device.sendCommand(headByte, null)
    }

    fun syncTime(timestamp: UInt) {
        CommonLogUtil.i(TAG, toLogSafeMac(device.mMacAddress) + " start sync time.")
        val headByte = getHeaderByCmdTypeID(
            CommandConstant.COMMAND_GROUP_DEVICE,
            CommandConstant.COMMAND_ID_SYNC_TIME
        )
        // This is the only method here that sends a payload. Its bytes come from
        // CommonUtils.getTimeZoneData built from the given timestamp.
        device.sendCommand(headByte, CommonUtils.getTimeZoneData(timestamp))
    }
}
