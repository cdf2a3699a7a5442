/*
 * Takes complete incoming packets and keeps only those with command type 0x10 at index 5. It reads
 * the command id at index 6 and the result at index 4, then forwards the FindMy-enable result to
 * the OnMoreSettingCallback.
 */
package com.dortevex.soundcore.spplink.service.moresetting

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

class MoreSettingMessageDispatch(val mCallback: OnMoreSettingCallback) : OnReceiveFullPackage {

    companion object{
        const val TAG = "MoreSettingMessageDispatch"
        const val CMD_DATA_FIRST_P = 9
    }

    private fun onReceiveFindMyEnableResult(success: Boolean) {
        CommonLogUtil.i(TAG, "FindMy enable result: $success")
        mCallback.onFindMyEnableResult(success)
    }

    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        // Packets that CommonUtils.isValidPacket rejects for this length and the value 10 are
        // dropped before any byte is indexed.
        if (!CommonUtils.isValidPacket(data, length, 10, TAG)) {
            return
        }

        if (0x10.toByte() != data[5]) {
            return
        }

        val commandId = data[6]
        // Only 0x01 counts as success; any other result byte is reported as failure.
        val success = data[4] == 0x01.toByte()
        CommonLogUtil.i(TAG, "onReceive MoreSetting Package, commandId:0x${commandId.toString(16)}, success:$success")
        // Ids other than 0xA2 are logged and then ignored.
        when (commandId) {
            0xA2.toByte() -> {
                onReceiveFindMyEnableResult(success)
                return
            }
        }
    }
}
