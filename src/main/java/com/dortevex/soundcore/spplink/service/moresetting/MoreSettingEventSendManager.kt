/*
 * Builds more-settings commands for a SoundcoreDevice and hands each one to its sendCommand as a
 * fixed header plus a payload; the header ends with the command type and id.
 */
package com.dortevex.soundcore.spplink.service.moresetting

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

class MoreSettingEventSendManager(val device: SoundcoreDevice) {
    companion object{
        private const val TAG = "MoreSettingEventSendManager"

        /**
         * The header is 0x08, 0xEE, 0x00, 0x00, 0x00, then type and id, so (0x10, 0xA2) yields
         * seven bytes ending 0x10 0xA2.
         */
        fun getHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
            return byteArrayOf(
                0x08.toByte(),
                0xee.toByte(),
                0x00,
                0x00, 0x00, cmdType, cmdId
            )
        }
    }

    fun setFindMyEnable(enable: Boolean) {
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} set findmy enable: $enable")
        val data = getHeaderByCmdTypeID(0x10, 0xA2.toByte())
        // The payload is a single byte: 0x01 to enable, 0x00 to disable.
        device.sendCommand(data, byteArrayOf(if (enable) 0x01 else 0x00))
    }
}
