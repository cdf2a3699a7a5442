/*
 * Tears down a WiFi file transfer in a fixed order. When the WebSocket state is CONNECTED, it
 * sends FINISH, waits up to 500 ms for an acknowledgement passed back through a callback, and then
 * disconnects the socket. After that it disconnects the WiFi network named by the SSID. Errors
 * from either disconnect are logged and swallowed so that later steps still run. close suspends,
 * so it must be called from a coroutine.
 */
package com.dortevex.soundcore.spplink.service.wifi

import com.dortevex.soundcore.spplink.service.audio.WiFiWebSocketManager
import com.dortevex.soundcore.spplink.service.audio.model.WiFiMessage
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferState
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * WiFi 关闭处理器
 * 处理 WiFi 文件传输的清理工作，包括发送 FINISH 命令、关闭 WebSocket、断开 WiFi 连接
 */
class WifiCloseHandler(
    private val wifiConnectionManager: WiFiConnectionManager,
    private val wifiSendManager: WiFiSendManager
) {

    companion object {
        private const val TAG = "WifiCloseHandler"
        // FINISH命令ACK等待超时时间（毫秒）
        private const val FINISH_ACK_TIMEOUT = 500L
    }

    /**
     * 关闭 WiFi 传输
     * 按顺序执行：发送 FINISH 命令 -> 关闭 WebSocket -> 断开 WiFi
     */
    suspend fun close(
        webSocketManager: WiFiWebSocketManager?,
        wifiInfo: WifiConnectionInfo?
    ) {
        CommonLogUtil.i(TAG, "========== Close WiFi ==========")

        // 步骤1: 发送 FINISH 命令
        if (webSocketManager?.state?.value == WiFiTransferState.CONNECTED) {
            CommonLogUtil.i(TAG, "📤 Send FINISH command via WebSocket")

            // 使用 CompletableDeferred 等待ACK响应
            val ackDeferred = CompletableDeferred<Unit>()

            // 设置ACK回调
            webSocketManager.setFinishAckCallback {
                // The callback is registered before FINISH is sent, so an immediate ACK cannot be
                // missed.
                CommonLogUtil.i(TAG, "✅ Received ACK response for FINISH command")
                // An ACK that arrives after the timeout completes a deferred that nobody awaits,
                // which has no effect.
                ackDeferred.complete(Unit)
            }

            // 发送FINISH命令
            webSocketManager.sendMessage(WiFiMessage.Finish)

            // 等待ACK响应或超时
            CommonLogUtil.i(TAG, "⏳ Waiting for device ACK response...")
            // This yields null on timeout, so ackReceived is true only if the ACK arrived within
            // 500 ms.
            val ackReceived = withTimeoutOrNull(FINISH_ACK_TIMEOUT) {
                ackDeferred.await()
                true
            }

            if (ackReceived == true) {
                CommonLogUtil.i(TAG, "✅ Received ACK response for FINISH command")
            } else {
                CommonLogUtil.w(TAG, "⚠️ FINISH command ACK response timeout, continue closing process")
            }

            // 步骤2: 关闭 WebSocket 连接
            CommonLogUtil.i(TAG, "🔌 Close WebSocket connection")
            // The error is caught so that a failing socket close still lets the WiFi disconnect
            // run.
            try {
                webSocketManager.disconnect()
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "Error closing WebSocket: ${e.message}")
            }
        } else {
            // In this case the socket is not disconnected either.
            CommonLogUtil.i(TAG, "⚠️ WebSocket not connected, skip sending FINISH command")
        }

        // 步骤3: 断开 WiFi 连接
        if (wifiInfo?.ssid != null && wifiInfo.ssid.isNotBlank()) {
            CommonLogUtil.i(TAG, "🔌 Disconnect WiFi: ${wifiInfo.ssid}")
            // This runs only for a non-null wifiInfo with a non-blank SSID, so an SSID made only
            // of spaces skips it.
            try {
                wifiConnectionManager.disconnectWiFi(wifiInfo.ssid)
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "Error disconnecting WiFi: ${e.message}")
            }
            } else {
                CommonLogUtil.i(TAG, "⚠️ WiFi info incomplete, skip disconnecting WiFi")
            }

        // The method returns right after issuing the disconnects, and no further device response
        // is awaited here.
        CommonLogUtil.i(TAG, "✅ WiFi close process started, waiting for device response...")
    }
}
