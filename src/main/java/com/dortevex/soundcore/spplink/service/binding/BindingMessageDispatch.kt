/*
 * Turns binding replies from a device into OnDeviceBindingListener calls. onReceiveFullPackage
 * keeps valid packets of command type 0x0B, then sends id 0x88 to the confirm handler and id 0x87
 * to the result handler. Both handlers count flag 0x01 as success and any other value as failure,
 * which reports error code 2 or 1 respectively.
 */
package com.dortevex.soundcore.spplink.service.binding

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

class BindingMessageDispatch(val callback: OnDeviceBindingListener) : OnReceiveFullPackage {
    companion object {
        const val TAG = "BindingMessageDispatch"
    }

    /**
     * -- binding result response
     * @param successFlag
     * >> 01 success
     * >> 00 failed
     */
    private fun onReceiveBindingResult(successFlag: Int) {

        // Any flag other than 0x01 fails here, so 0x00 and 0x02 both report error 1.
        if (0x01 != successFlag) {
            CommonLogUtil.i(
                TAG,
                "onReceiveBindingResult successFlag : $successFlag"
            )
            callback.onDeviceBindingError(1)
            return
        }
        callback.onSendDeviceBindingCMDSuccess()
    }

    /**
     * -- device bind confirm response
     * @param successFlag
     * >> 01 success
     * >> 00 failed
     */
    private fun onReceiveDeviceConfirmBind(successFlag: Int) {

        if (0x01 != successFlag) {
            CommonLogUtil.i(
                TAG,
                "onReceiveDeviceConfirmBind successFlag : $successFlag"
            )
            callback.onDeviceBindingError(2)
            return
        }
        callback.onDeviceBindConfirm()
    }

    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        // Packets that CommonUtils.isValidPacket rejects (called here with 10), and packets of any
        // other command type, are dropped without a callback.
        if (CommonUtils.isValidPacket(data, length, 10, TAG)) {
            if (0x0B == data[5].toInt()) {
                val commandId: Byte = data[6]
                // The success flag is the value CommonUtils.getLowFour takes from byte 4, and only
                // 0x01 counts as success.
                val successFlag: Int = CommonUtils.getLowFour(data[4])
                CommonUtils.getHighFour(data[4])
                if (0x88.toByte() == commandId) {
                    // 设备接收到手机发送的绑定指令
                    onReceiveDeviceConfirmBind(successFlag)
                } else if (0x87.toByte() == commandId) {
                    // 手机发送绑定指令过后，设备端返回结果;
                    onReceiveBindingResult(successFlag)
                }


            }
        }

    }
}
