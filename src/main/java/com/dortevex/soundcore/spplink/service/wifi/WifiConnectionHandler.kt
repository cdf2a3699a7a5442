/*
 * Joins a system WiFi network and then opens a WebSocket to a given address, in that order.
 * connect is the entry point. It resets the WebSocket attempt counter, waits for the system
 * connection under a 30-second timeout, reports WIFI_CONNECTED, and then runs the retry loop. That
 * loop reuses or rebuilds the WiFiWebSocketManager kept in webSocketManager and polls its state.
 * Results leave only through the constructor callbacks: state changes, success, terminal failure,
 * errors raised while the socket runs, and incoming bytes. The attempt counter is instance state
 * read and written by connect, the retry loop, the manager's success callback and resetRetryCount.
 */
package com.dortevex.soundcore.spplink.service.wifi

import com.dortevex.soundcore.spplink.service.audio.OnWiFiTransferCallback
import com.dortevex.soundcore.spplink.service.audio.WiFiTransportDispatch
import com.dortevex.soundcore.spplink.service.audio.WiFiWebSocketManager
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferConfig
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferError
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferState
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * 连接处理器
 * 负责处理 WiFi 和 WebSocket 连接的核心逻辑
 */
internal class WifiConnectionHandler(
    private val wifiConnectionManager: WiFiConnectionManager,
    private val threadManager: WiFiThreadManager,
    private val onStateChanged: (WifiState) -> Unit,
    private val onConnected: () -> Unit,
    private val onConnectionFailed: (errorCode: Int?, errorMsg: String?) -> Unit,
    private val onTransferError: (WifiErrorCode, Int, String) -> Unit,
    private val onDataReceived: (ByteArray) -> Unit,
    private val onWebSocketManagerCreated: ((WiFiWebSocketManager) -> Unit)? = null
) {
    companion object {
        private const val TAG = "WifiConnectionHandler"
        /**
         * Each attempt polls for up to 10 s, and non-final attempts add a 2 s pause, while retries
         * add a 0.5 s cleanup. The worst case is therefore about 10+2 + 0.5+10+2 + 0.5+10 = 35 s
         * before failure is reported.
         */
        private const val MAX_WEBSOCKET_RETRY = 3
        private const val RETRY_DELAY = 2000L // 重试延迟 2 秒
        /**
         * Bounds the withTimeout in connectToWifiSystem, so the system connection step gives up
         * after 30 000 ms whatever the WiFiConnectionManager callback is doing.
         */
        private const val WIFI_CONNECTION_TIMEOUT = 30_000L // WiFi 连接超时 30 秒
    }

    // 使用 var 改为 private set 允许内部修改，但外部无法设置
    var webSocketManager: WiFiWebSocketManager? = null
        /**
         * Callers may read the current manager, but retries disconnect and replace it, so a
         * reference taken earlier can point to a torn-down instance.
         */
        private set
    private var wifiRetryCount = 0
    /**
     * Counts WebSocket attempts for the current connect call. It is reset by connect, by a
     * successful manager callback and by resetRetryCount.
     */
    private var websocketRetryCount = 0

    /**
     * WebSocket 连接（包含重试逻辑）
     */
    private suspend fun connectToWebSocketWithRetry(
        ipAddress: String?,
        port: Int,
        wifiInfo: WifiConnectionInfo?,
        wifiTransportDispatch: WiFiTransportDispatch?
    ): WiFiWebSocketManager? {
        CommonLogUtil.i(TAG, "🌐 Start establishing WebSocket connection: $ipAddress:$port")

        // The loop starts from the field's current value rather than from zero, so it relies on
        // connect having reset the counter to get all three attempts.
        while (websocketRetryCount < MAX_WEBSOCKET_RETRY) {
            websocketRetryCount++
            CommonLogUtil.i(TAG, "🌐 Attempting WebSocket connection, attempt $websocketRetryCount/$MAX_WEBSOCKET_RETRY")

            // 如果 WebSocket 已经连接成功，直接返回，不需要重试
            if (webSocketManager?.state?.value == WiFiTransferState.CONNECTED) {
                CommonLogUtil.i(TAG, "✅ WebSocket already connected, skip retry attempt $websocketRetryCount")
                return webSocketManager
            }

            try {
                // Built fresh on every attempt, with null ssid, password or address passed as
                // empty strings and the port passed as given.
                val config = WiFiTransferConfig(
                    ssid = wifiInfo?.ssid ?: "",
                    password = wifiInfo?.password ?: "",
                    ipAddress = ipAddress ?: "",
                    port = port
                )

                // 如果不是第一次尝试，需要彻底重新创建 WebSocket manager
                if (websocketRetryCount > 1) {
                    val existingManager = webSocketManager
                    if (existingManager != null) {
                        // 强制断开并将引用置空，确保彻底重新创建实例
                        CommonLogUtil.i(TAG, "🔄 Cleanup WebSocket before retry: state=${existingManager.state.value}, force recreation")
                        // Clearing the reference forces the `?:` below to build a new instance and
                        // fire onWebSocketManagerCreated again. If disconnect throws, the
                        // reference stays set and the old instance is reused.
                        try {
                            existingManager.disconnect()
                            webSocketManager = null
                        } catch (e: Exception) {
                            // Cancellation is rethrown so cancelling the coroutine ends the whole
                            // retry loop instead of being logged as a cleanup problem.
                            if (e is kotlinx.coroutines.CancellationException) throw e
                            CommonLogUtil.w(TAG, "Error cleaning up WebSocket state: ${e.message}")
                        }
                    }
                }

                // 在连接前通知 WiFiConnectionManager 进行准备
                wifiConnectionManager.prepareForWebSocketConnection()

                // Read before the assignment, so it is true on the first attempt with no manager
                // and on any retry where the cleanup above cleared the reference.
                val isNewInstance = webSocketManager == null
                // A manager is built only when none exists. Its callback and dataProcessor capture
                // this call's wifiTransportDispatch. Incoming data goes to onDataReceived when the
                // `?.` chain yields null, which includes a null dispatch. A reused instance keeps
                // whatever dispatch it was created with.
                webSocketManager = webSocketManager ?: WiFiWebSocketManager(
                    callback = object : OnWiFiTransferCallback {
                        override fun onWiFiStateChanged(state: WiFiTransferState) {
                            CommonLogUtil.i(TAG, "WebSocket state changed: $state")
                        }

                        // Runs from the manager's own callback, independently of the polling loop
                        // below, and is where onConnected comes from.
                        override fun onWiFiConnected() {
                            handleWebSocketConnected()
                        }

                        override fun onWiFiConnectionFailed(error: WiFiTransferError) {
                            handleWebSocketConnectionFailed(error)
                        }

                        override fun onWiFiFileHeaderReceived(fileId: Int, fileSize: Int, errorCode: Int) {}
                        override fun onWiFiTransferComplete(fileId: Int) {}
                        override fun onWiFiTransferProgress(fileId: Int, totalBytes: Int, transferredBytes: Int) {}

                        // Classifies by substring. A message with "[WiFi WIFI_ERROR_KEY_FAILED]"
                        // becomes KEY_FAILED. Both "[WiFi Disconnect]" and every other message end
                        // up as CONNECT_FAILED, differing only in the log line.
                        override fun onWiFiTransferError(error: WiFiTransferError) {
                            val errMessage = error.message
                            CommonLogUtil.e(TAG, "[WiFi-Error] WiFi error: $errMessage")

                            // 检测 WiFi 连接断开错误（连接中断）
                            val disconnectReason = when {
                                errMessage.contains("[WiFi Disconnect]") -> {
                                    WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
                                }
                                errMessage.contains("[WiFi WIFI_ERROR_KEY_FAILED]") -> {
                                    WifiErrorCode.WIFI_ERROR_KEY_FAILED
                                }
                                else -> null
                            }

                            if (disconnectReason != null) {
                                val errorCode = disconnectReason.errorCode
                                CommonLogUtil.e(TAG, "[WiFi-Error] Connection lost detected, disconnectReason: $disconnectReason, errorCode: $errorCode")
                                onTransferError(disconnectReason, errorCode, errMessage)
                            } else {
                                // 其他错误，作为传输错误处理
                                CommonLogUtil.e(TAG, "[WiFi-Error] Transfer error detected")
                                onTransferError(WifiErrorCode.WIFI_ERROR_CONNECT_FAILED, WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, errMessage)
                            }
                        }

                        // The switch request is only logged; no callback of this class is invoked
                        // for it.
                        override fun onRealtimeTransferSwitch() {
                            CommonLogUtil.i(TAG, "📡 Received request to switch back to BLE")
                        }
                    },
                    dataProcessor = { data ->
                        // 通过 Handler 处理数据（如果可用），否则直接传递
                        wifiTransportDispatch?.processIncomingData(data)
                            ?: onDataReceived(data)
                    },
                    threadManager = threadManager
                ).also { 
                    // onWebSocketManagerCreated is raised only for a newly built instance, so
                    // listeners are not told again about a reused manager.
                    webSocketManager = it
                    if (isNewInstance) {
                        onWebSocketManagerCreated?.invoke(it)
                    }
                }

                // 如果是重试（不是第一次尝试），先断开并清理资源
                if (websocketRetryCount > 1) {
                    // On attempts 2 and 3 the manager is disconnected again before connect, even
                    // when it was just built. The 500 ms pause gives that teardown time to finish.
                    CommonLogUtil.i(TAG, "🔄 Cleanup WebSocket resources before retry attempt $websocketRetryCount")
                    try {
                        // 确保断开资源清理完成
                        webSocketManager?.disconnect()
                        delay(500) // 给资源清理预留时间
                    } catch (e: Exception) {
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        CommonLogUtil.w(TAG, "Error cleaning up WebSocket state: ${e.message}")
                    }
                }

                // 启动 WebSocket 连接
                webSocketManager?.connect(config)

                // 等待连接完成，最多等待 10 秒
                var elapsedTime = 0L
                // Polling every 200 ms up to 10 000 ms gives at most 50 checks. If CONNECTED is
                // seen on the fourth check, the log reports 800 ms.
                val timeout = 10000L

                while (elapsedTime < timeout) {
                    delay(200)
                    elapsedTime += 200

                    val state = webSocketManager?.state?.value

                    // ERROR, IDLE and DISCONNECTED end the attempt at once. A manager still IDLE
                    // 200 ms after connect counts as failed. A null state falls to else and keeps
                    // waiting.
                    when (state) {
                        WiFiTransferState.CONNECTED -> {
                            CommonLogUtil.i(TAG, "✅ WebSocket connection successful (waited ${elapsedTime}ms)")
                            return webSocketManager
                        }
                        WiFiTransferState.CONNECTING -> {
                            // 继续等待
                        }
                        WiFiTransferState.ERROR,
                        WiFiTransferState.IDLE,
                        WiFiTransferState.DISCONNECTED -> {
                            // 明确的失败状态，记录原因后退出等待循环
                            CommonLogUtil.w(TAG, "❌ WebSocket connection failed with state: $state (waited ${elapsedTime}ms)")
                            break
                        }
                        else -> {
                            // 其他状态，继续等待
                        }
                    }
                }

                // 仍在连接中则记录超时
                if (webSocketManager?.state?.value == WiFiTransferState.CONNECTING) {
                    // Logging only; the attempt still ends, and a CONNECTING manager is carried
                    // into the next attempt's cleanup.
                    CommonLogUtil.w(TAG, "⚠️ WebSocket connection timeout (still CONNECTING after ${elapsedTime}ms)")
                }

                // 重试前等待
                if (websocketRetryCount < MAX_WEBSOCKET_RETRY) {
                    // No pause after the third attempt, so the final failure is reported
                    // immediately.
                    CommonLogUtil.i(TAG, "⏱️ Wait ${RETRY_DELAY}ms before retry...")
                    delay(RETRY_DELAY)
                }
            } catch (e: Exception) {
                // An exception from construction, preparation or connect counts as a used attempt,
                // because the counter was already incremented at the top of the loop.
                if (e is kotlinx.coroutines.CancellationException) throw e
                CommonLogUtil.e(TAG, "[WiFi-Error] WebSocket connection exception: ${e.message}")

                // 重试前等待
                if (websocketRetryCount < MAX_WEBSOCKET_RETRY) {
                    CommonLogUtil.i(TAG, "⏱️ Wait ${RETRY_DELAY}ms before retry...")
                    delay(RETRY_DELAY)
                }
            }
        }

        // Reached only after every attempt failed. This method reports the failure itself, which
        // is why connect does not call onConnectionFailed again on a null result.
        CommonLogUtil.e(TAG, "[WiFi-Error] WebSocket connection failed, retried $MAX_WEBSOCKET_RETRY times")
        onConnectionFailed(WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, "WebSocket connection failed, retried $MAX_WEBSOCKET_RETRY times")
        return null
    }

    /**
     * 连接到 WiFi 热点
     * 使用 WiFiConnectionManager 统一管理连接逻辑
     * @param onWifiScanned 扫描完成回调
     */
    private suspend fun connectToWifiSystem(
        ssid: String?,
        password: String?,
        onWifiScanned: (() -> Unit)?
    ): Pair<Boolean, Pair<Int?, String?>> {
        CommonLogUtil.i(TAG, "🔌 Connect to system WiFi: $ssid")
        CommonLogUtil.i(TAG, "⏳ Waiting for system popup and user confirmation (max 60 seconds)...")

        return try {
            // 设置总超时：30 秒
            withTimeout(WIFI_CONNECTION_TIMEOUT) {
                // Bridges the callback API into a suspend call. The isActive checks keep a
                // callback arriving after the timeout, or a second callback, from resuming the
                // continuation again.
                suspendCancellableCoroutine { continuation ->
                    // 使用 WiFiConnectionManager 的高层 API 连接
                    wifiConnectionManager.connectToWiFi(
                        ssid ?: "",
                        password ?: "",
                        onWifiScanned = onWifiScanned ?: {}
                    ) { success, errorCode, errorMsg ->
                        if (success) {
                            CommonLogUtil.i(TAG, "✅ System WiFi connection successful")
                            if (continuation.isActive) {
                                continuation.resume(Pair(true, Pair(null, null)))
                            }
                        } else {
                            CommonLogUtil.e(TAG, "❌ System WiFi connection failed errorCode: $errorCode errorMsg: $errorMsg")
                            if (continuation.isActive) {
                                continuation.resume(Pair(false, Pair(errorCode, errorMsg)))
                            }
                        }
                    }
                }
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // 超时异常
            CommonLogUtil.w(TAG, "⏱️ WiFi connection timeout: user did not operate popup within 30 seconds")
            // A timeout becomes an ordinary failed result with CONNECT_FAILED. This catch must
            // stay before the CancellationException one because TimeoutCancellationException is a
            // subclass of it.
            Pair(false, Pair(WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, "Connection timeout"))
        } catch (e: kotlinx.coroutines.CancellationException) {
            // 协程被取消（略过，由调用方处理）
            CommonLogUtil.w(TAG, "⚠️ WiFi connection cancelled: ${e.message}")
            // Rethrown so cancellation by the caller propagates instead of turning into a failure
            // result.
            throw e
        } catch (e: Exception) {
            // 其他异常
            CommonLogUtil.e(TAG, "❌ System WiFi connection exception: ${e.message}")
            // Any other exception also becomes a failed result, carrying the exception message,
            // which may be null.
            Pair(false, Pair(WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, e.message))
        }
    }

    /**
     * 处理 WebSocket 连接成功
     */
    private fun handleWebSocketConnected() {
        CommonLogUtil.i(TAG, "✅ WebSocket connection established successfully")
        // Resetting here gives a later reconnect in the same handler a full set of attempts.
        websocketRetryCount = 0
        onStateChanged(WifiState.WEBSOCKET_CONNECTED)
        onConnected()
    }

    /**
     * 处理 WebSocket 连接失败
     */
    private fun handleWebSocketConnectionFailed(error: WiFiTransferError) {
        // Only logs. The retry loop notices the failure through the manager's ERROR or
        // DISCONNECTED state, not through this callback.
        CommonLogUtil.e(TAG, "❌ WebSocket connection failed: ${error.message}")
    }

    /**
     * 完整的连接流程
     */
    suspend fun connect(
        ssid: String?,
        password: String?,
        ipAddress: String?,
        port: Int,
        wifiInfo: WifiConnectionInfo?,
        wifiTransportDispatch: WiFiTransportDispatch?,
        onWifiScanned: (() -> Unit)?
    ): WiFiWebSocketManager? {
        CommonLogUtil.i(TAG, "📡 Start connecting to WiFi hotspot: $ssid")

        // Reset before anything else so every connect call gets all three WebSocket attempts.
        websocketRetryCount = 0

        // 第一步：连接系统 WiFi
        CommonLogUtil.i(TAG, "📡 Attempting WiFi connection")
        return try {
            // error.first is the code from WiFiConnectionManager. error.second is not forwarded;
            // the failure callback gets a fixed message instead.
            val (success, error) = connectToWifiSystem(ssid, password, onWifiScanned)
            if (success) {
                CommonLogUtil.i(TAG, "✅ WiFi connection successful")
                // Reported before the WebSocket step starts, so listeners can see WIFI_CONNECTED
                // followed by a failure.
                onStateChanged(WifiState.WIFI_CONNECTED)

                // 第二步：连接 WebSocket
                val wsManager = connectToWebSocketWithRetry(ipAddress, port, wifiInfo, wifiTransportDispatch)
                // connectToWebSocketWithRetry has already called onConnectionFailed before
                // returning null.
                if (wsManager != null) {
                    wsManager
                } else {
                    CommonLogUtil.e(TAG, "[WiFi-Error] WiFi connection failed")
                    null
                }
            } else {
                CommonLogUtil.w(TAG, "⚠️ System WiFi connection exception")
                onConnectionFailed(error.first, "[WiFi-Error] System WiFi connection exception")
                null
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // connectToWifiSystem already turns its own timeout into a result. A
            // TimeoutCancellationException reaching here comes from elsewhere and is reported as a
            // failure rather than propagated.
            CommonLogUtil.w(TAG, "[WiFi-Error] WiFi user did not operate popup within 30 seconds")
            onConnectionFailed(WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, "[WiFi-Error]  user did not operate popup within 30 seconds")
            null
        } catch (e: kotlinx.coroutines.CancellationException) {
            CommonLogUtil.i(TAG, "Connection task cancelled, stop retrying")
            // Rethrown without calling onConnectionFailed, so cancelling the caller stops retries
            // silently.
            throw e
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "[WiFi-Error] WiFi connection exception: ${e.message}")
            onConnectionFailed(WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, "[WiFi-Error]  connection exception")
            // Any other exception is reported as CONNECT_FAILED with a fixed message and yields
            // null.
            null
        }
    }

    /**
     * 重置重试计数
     */
    fun resetRetryCount() {
        // Clears both counters only; webSocketManager and its connection are left as they are.
        wifiRetryCount = 0
        websocketRetryCount = 0
    }
}
