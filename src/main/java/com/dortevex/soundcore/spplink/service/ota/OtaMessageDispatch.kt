/*
 * Turns each complete packet from the link layer into an OTA response. A packet with more than 6
 * bytes whose bytes 5 and 6 are 0x1A and 0x0F is handled here as a transport-opening reply and is
 * never parsed. For that reply, a success flag of 1 is only logged, while any other value reports
 * CONNECTION_LOST through onError. All other packets are trimmed to length, logged, parsed by the
 * protocol, and passed to onParsed.
 */
package com.dortevex.soundcore.spplink.service.ota

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import java.io.IOException

class OtaMessageDispatch(private val protocol: OtaProtocol,
                         private val onParsed: (OtaResponse) -> Unit,
                         private val onError: ((OTAError) -> Unit)? = null) : OnReceiveFullPackage {
    
    companion object {
        const val TAG = "OtaMessageDispatch"
    }
    
    @Throws(IOException::class)
    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        CommonLogUtil.i(TAG, "OtaMessageDispatch onReceiveFullPackage size:  " + data.size)
        
        // Check if this is OPEN_BT_TRANSPORT response (0x1A, 0x0F) - for OTA mode
        if (data.size > 6 && 0x1A == data[5].toInt() && 0x0F == data[6].toInt()) {
            // The flag comes from byte 4 through CommonUtils.getLowFour.
            val successFlag = CommonUtils.getLowFour(data[4])
            CommonLogUtil.i(TAG, "🔔 OTA mode received OPEN_BT_TRANSPORT response, successFlag: $successFlag")
            
            if (successFlag == 1) {
                CommonLogUtil.i(TAG, "✅ OTA BT pairing succeeded, waiting for SPP connection...")
            } else {
                CommonLogUtil.w(TAG, "❌ OTA BT pairing failed, successFlag: $successFlag")
                // onError is optional, so when it is null the failure is only logged.
                onError?.invoke(OTAError.CONNECTION_LOST)
            }
            return
        }
        
        // Process OTA response
        val actualBytes = if (length <= data.size) {
            // A 20-byte buffer with length 8 parses only its first 8 bytes, while a length above
            // the buffer size keeps the whole buffer.
            data.copyOf(length)
        } else {
            data
        }
        
        // Log the raw data
        val hexString = data.joinToString(",") { byte ->
            String.format("%02x", byte.toInt() and 0xFF).uppercase()
        }
        // The hex dump covers the whole buffer, not just the first length bytes.
        CommonLogUtil.i(TAG, "Parsed OTA response, length=$length, data=$hexString")
        
        if (actualBytes.isNotEmpty()) {
            val firstByte = actualBytes[0].toInt() and 0xFF
            val firstByteHex = String.format("%02x", firstByte).uppercase()
            val isB_98 = firstByte == 0x98
            
            CommonLogUtil.i(TAG, "🔍 Debug info: firstByte=0x$firstByteHex, isB_98=$isB_98")
        }
        
        // An IOException from parsing propagates out of this method, so onParsed is skipped.
        val result = protocol.parseResponse(actualBytes)
        CommonLogUtil.i(TAG, "Parse result: $result")
        
        onParsed(result)
    }
}
