/*
 * Parses complete incoming packets for the WiFi configuration reply and reports the result to an
 * OnWifiCallback. onReceiveFullPackage keeps only valid packets whose byte 5 is 0x1A and byte 6 is
 * 0x05. It then passes the status nibble to onReceiveWiFiConfigResponse, which either reports
 * failure or decodes a little-endian IP and port from bytes 9 to 14.
 */
package com.dortevex.soundcore.spplink.service.wifi

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import java.io.IOException

class WifiMessageDispatch(
    val callback: OnWifiCallback
) : OnReceiveFullPackage {

    companion object {
        const val TAG = "WifiMessageDispatch"
        /**
         * Offset where the payload starts: the IP occupies bytes 9–12 and the port follows at 13.
         */
        const val CMD_DATA_FIRST_P = 9
        const val COMMAND_ID_WIFI_CONFIG: Byte = 0x05  // WiFi config response command ID
    }

    @Throws(IOException::class)
    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        if (!CommonUtils.isValidPacket(data, length, 10, TAG)) {
            return
        }

        // Packets whose byte 5 is not 0x1A are ignored without logging or callback.
        val firstCmd = data[5].toInt()
        if (firstCmd != 0x1A) {
            return
        }

        val secondCmd = data[6]
        if (secondCmd != COMMAND_ID_WIFI_CONFIG) {
            return
        }

        // Byte 4 packs the status into one nibble and a command type into the other, and cmdType
        // is only logged.
        val fourthByte = data[4]
        val successFlag = CommonUtils.getLowFour(fourthByte)
        val cmdType = CommonUtils.getHighFour(fourthByte)
        CommonLogUtil.i(TAG, "📡 Received WiFi message: commandId=0x${secondCmd.toString(16).padStart(2, '0')}, successFlag=$successFlag, cmdType=$cmdType")

        when (secondCmd) {
            COMMAND_ID_WIFI_CONFIG -> {
                onReceiveWiFiConfigResponse(successFlag, data)
            }
            else -> {
                CommonLogUtil.w(TAG, "⚠️ Unknown WiFi command ID: 0x${secondCmd.toString(16)}")
            }
        }
    }

    /**
     * WiFi config response
     * @param successFlag Success flag.
     * @param data Data.
     */
    @Throws(IOException::class)
    private fun onReceiveWiFiConfigResponse(successFlag: Int, data: ByteArray) {
        CommonLogUtil.i(TAG, "⚙️ WiFi config response: successFlag=$successFlag, dataSize=${data.size}")
        CommonLogUtil.i(TAG, "📦 Full data packet: ${data.joinToString(" ") { "0x" + it.toInt().and(0xFF).toString(16).padStart(2, '0').uppercase() }}")

        // Any status other than 1 is forwarded as the error code, which keeps device-reported
        // codes apart from the -1 used below for local decode failures.
        if (successFlag != 1) {
            CommonLogUtil.e(TAG, "❌ Failed to configure WiFi: errorCode=$successFlag")
            callback.onWiFiConfigFailed(successFlag)
            return
        }

        // IP (4 bytes) and port (2 bytes) follow the 9-byte command header
        if (data.size < 15) {
            CommonLogUtil.e(TAG, "❌ WiFi config response data size: ${data.size}, expected at least 15")
            callback.onWiFiConfigFailed(-1)
            return
        }

        try {
            // IP and port are both stored little-endian
            val ipOffset = CMD_DATA_FIRST_P
            // The port sits right after the four IP bytes, at 9 + 4.
            val portOffset = 13

            // Log what we're extracting
            CommonLogUtil.i(TAG, "📝 Command header: ${data.take(9).joinToString(" ") { "0x" + it.toInt().and(0xFF).toString(16).padStart(2, '0').uppercase() }}")
            CommonLogUtil.i(TAG, "📝 Data payload (IP+Port): ${data.drop(9).take(6).joinToString(" ") { "0x" + it.toInt().and(0xFF).toString(16).padStart(2, '0').uppercase() }}")

            // Bytes are read from the highest offset to the lowest, so 0x64 0x01 0xA8 0xC0 at
            // offsets 9..12 gives 192.168.1.100.
            val ipAddress = "${data[ipOffset + 3].toInt().and(0xFF)}." +
                    "${data[ipOffset + 2].toInt().and(0xFF)}." +
                    "${data[ipOffset + 1].toInt().and(0xFF)}." +
                    "${data[ipOffset].toInt().and(0xFF)}"

            // The low byte comes first, so 0x90 at 13 and 0x1F at 14 give 0x1F90 = 8080.
            val port = data[portOffset].toInt().and(0xFF) or
                    (data[portOffset + 1].toInt().and(0xFF) shl 8)

            CommonLogUtil.d(TAG, "✅ WiFi configured successfully - IP: $ipAddress, Port: $port")
            callback.onWiFiConfigSuccess(ipAddress, port)
        } catch (e: Exception) {
            // Any exception while decoding maps to the same -1 code as a too-short packet.
            CommonLogUtil.e(TAG, "❌ Failed to parse WiFi config response: ${e.message}")
            callback.onWiFiConfigFailed(-1)
        }
    }
}
