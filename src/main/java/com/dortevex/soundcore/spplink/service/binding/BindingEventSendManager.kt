/*
 * Sends the phone-side bind and unbind requests to one SoundcoreDevice. Both methods build the
 * same header with type 0x0B and id 0x87 and differ only in the one-byte payload: 0x01 to bind and
 * 0x00 to unbind. BindingMessageDispatch matches replies with this same type and id.
 */
package com.dortevex.soundcore.spplink.service.binding

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

class BindingEventSendManager(device: SoundcoreDevice) {

    val device: SoundcoreDevice = device
    // region static info
    companion object {
        private const val TAG = "BindingEventSendManager"

        /**
         * All seven header bytes are fixed except positions 5 and 6, which carry cmdType and
         * cmdId. BindingMessageDispatch reads those same positions in incoming packets.
         */
        fun getHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
            return byteArrayOf(0x08, 0xEE.toByte(), 0x00, 0x00, 0x00, cmdType, cmdId)
        }
    }

    // endregion

    /**
     * -- binding device
     */
    fun bindingDevice() {
        CommonLogUtil.i(
            TAG,
            "bindingDevice ${toLogSafeMac(device.mMacAddress)}"
        )
        device.sendCommand(
            getHeaderByCmdTypeID(0x0B, 0x87.toByte()),
            byteArrayOf(0x01)
        )

    }

    /**
     * --   unbinding device
     */
    fun unBindingDevice() {
        CommonLogUtil.i(
            TAG,
            "unbindingDevice ${toLogSafeMac(device.mMacAddress)}"
        )
        device.sendCommand(
            getHeaderByCmdTypeID(0x0B, 0x87.toByte()),
            byteArrayOf(0x00)
        )
    }

}
