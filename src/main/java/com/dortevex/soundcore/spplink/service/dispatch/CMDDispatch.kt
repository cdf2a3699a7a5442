/*
 * Reassembles framed packets from raw chunks and hands each one to an OnReceiveFullPackage
 * listener. Every dispatchMsg call appends its chunk to a PacketBufferMulti that lives as long as
 * this object. A packet split across calls is therefore delivered once its last byte arrives.
 * clearBuffer drops partial data held between calls.
 */
package com.dortevex.soundcore.spplink.service.dispatch

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

class CMDDispatch(
    listener: OnReceiveFullPackage,
    initialSize: Int = 1024
) : DispatchInterface {

    private val packetBufferMulti = PacketBufferMulti(initialSize)
    private val mListener = listener

    fun clearBuffer() {
        packetBufferMulti.clear()
    }

    override fun dispatchMsg(byteArray: ByteArray?, length: Int) {
        // A length beyond the array end would read past it, so such a chunk is rejected before it
        // touches the buffer.
        if (byteArray == null || byteArray.size < length) {
            CommonLogUtil.e(TAG, "dispatch get illegal data")
            return
        }
        try {
            packetBufferMulti.put(byteArray, 0, length)
            val eventArr = packetBufferMulti.processPackets()

            if (eventArr.isEmpty()) {
                CommonLogUtil.i(TAG, "eventArr is empty, return directly")
                val hexStr = CommonUtils.bytesToHexString(byteArray, length)
                CommonLogUtil.i(TAG, "SPP____dispatch receive incomplete data: length = " + length + ", data = " + hexStr)
                return
            }

            for (eventData in eventArr) {
                // Packets are checked again here; one shorter than 10 bytes or failing
                // isNewLegallyCmd is logged and not forwarded.
                if (CommonUtils.isNewLegallyCmd(eventData) && eventData.size >= 10) {
                    mListener.onReceiveFullPackage(eventData, eventData.size)
                } else {
                    CommonLogUtil.e(TAG, "receive illegal data")
                }
            }
        } catch (e: Exception) {
            // A listener that throws stops the rest of this batch, and those packets have already
            // left the buffer.
            CommonLogUtil.e(TAG, "Error in dispatchMsg: ${e.message}")
        }
    }

    companion object {
        const val TAG = "CMDDispatch"
    }
}
