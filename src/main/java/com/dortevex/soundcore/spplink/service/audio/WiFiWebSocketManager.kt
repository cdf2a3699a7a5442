package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.base.SDKManagerImp
import com.dortevex.soundcore.spplink.platform
import com.dortevex.soundcore.spplink.service.audio.model.WiFiMessage
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferConfig
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferError
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferState
import com.dortevex.soundcore.spplink.service.auth.utils.currentTimeMillis
import com.dortevex.soundcore.spplink.service.websocket.KtorWebSocketClient
import com.dortevex.soundcore.spplink.service.websocket.KtorWebSocketClientFactory
import com.dortevex.soundcore.spplink.service.websocket.KtorWebSocketCloseReason
import com.dortevex.soundcore.spplink.service.websocket.KtorWebSocketFrame
import com.dortevex.soundcore.spplink.service.websocket.KtorWebSocketSession
import com.dortevex.soundcore.spplink.service.wifi.WiFiThreadManager
import com.dortevex.soundcore.spplink.service.wifi.WifiErrorCode
import com.dortevex.soundcore.spplink.service.wifi.sendUdpPing
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * WiFi WebSocket Manager
 * 
 * Functions:
 * 1. Manage WebSocket connection lifecycle (connect, disconnect)
 * 2. Maintain UDP keep-alive heartbeat (every PING_INTERVAL ms)
 * 3. Connection state monitoring and error handling
 * 4. Dual thread architecture (SendThread, ConnectionThread)
 */
class WiFiWebSocketManager(
    private val callback: OnWiFiTransferCallback,  // Callback interface
    private val dataProcessor: (ByteArray) -> Unit,  // Data processor
    private val threadManager: WiFiThreadManager  // WiFi thread manager
) {
    private var client: KtorWebSocketClient? = null
    private var session: KtorWebSocketSession? = null
    private var pingJob: Job? = null  // Ping heartbeat job, for managing lifecycle
    private var connectionJob: Job? = null  // Connection job, for managing connection coroutine lifecycle
    private var disconnectCleanupJob: Job? = null  // Cleanup launched by handleDisconnection, awaited by connect
    private var currentConfig: WiFiTransferConfig? = null
    private var isManualDisconnect = false  // Manual disconnect flag
    private var finishAckCallback: (() -> Unit)? = null
    private var isTransferring = false
    private var currentSSID: String? = null  // SSID of the current connection
    private var lastDisconnectException: Exception? = null  // Store exception info when disconnecting, for analyzing disconnect reason
    private var networkLostDetected = false  // Network lost flag detected by NetworkCallback
    private var socketDisconnectDetected = false  // Socket disconnect flag - WiFi network still connected but socket connection disconnected

    private val _state = MutableStateFlow<WiFiTransferState>(WiFiTransferState.IDLE)
    val state: StateFlow<WiFiTransferState> = _state  // State flow
    
    /**
     * Analyze WiFi disconnect reason
     * Logs the detected kind of disconnect; every kind maps to WIFI_ERROR_CONNECT_FAILED
     */
    private fun analyzeWifiErrorCode(exception: Exception?): WifiErrorCode {
        // Prefer network lost detection from NetworkCallback
        if (networkLostDetected) {
            CommonLogUtil.i(TAG, "Network lost detected, WiFi disconnected")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }
        
        // Check if socket is locally detected as disconnected
        if (socketDisconnectDetected) {
            CommonLogUtil.i(TAG, "Socket disconnect detected, WiFi still connected")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }
        
        val message = exception?.message ?: ""
        val exceptionType = exception?.let { it::class.simpleName } ?: ""

        // 1. Device disconnect: Connection reset by peer, Connection refused
        if (message.contains("reset by peer", ignoreCase = true) ||
            message.contains("Connection refused", ignoreCase = true) ||
            message.contains("Connection reset", ignoreCase = true)) {
            CommonLogUtil.i(TAG, "Device disconnect detected: $message")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }

        // 2. WiFi disconnect: Software caused connection abort
        if (message.contains("Software caused connection abort", ignoreCase = true) ||
            message.contains("connection abort", ignoreCase = true)) {
            CommonLogUtil.i(TAG, "WiFi disconnect detected: $message")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }

        // 3. Network issue: network unreachable, No route to host
        if (message.contains("network unreachable", ignoreCase = true) ||
            message.contains("No route to host", ignoreCase = true)) {
            CommonLogUtil.i(TAG, "Network unreachable detected: $exceptionType - $message")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }

        // 4. Timeout: timeout, connection timeout
        if (message.contains("timeout", ignoreCase = true) ||
            message.contains("timed out", ignoreCase = true) ||
            message.contains("Connection timed out", ignoreCase = true) ||
            message.contains("Read timed out", ignoreCase = true) ||
            message.contains("Write timed out", ignoreCase = true) ||
            message.contains("connect timed out", ignoreCase = true)) {
            CommonLogUtil.i(TAG, "Connection timeout detected: $exceptionType - $message")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }

        // 5. Connection interrupted: connection interrupted
        if (message.contains("Broken pipe", ignoreCase = true) ||
            (message.contains("Connection", ignoreCase = true) && 
             message.contains("interrupted", ignoreCase = true) &&
             !message.contains("reset", ignoreCase = true))) {
            CommonLogUtil.i(TAG, "Connection interrupted detected: $exceptionType - $message")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }
        
        // 6. Determine by exception type
        if (exceptionType.contains("SocketException", ignoreCase = true) ||
            exceptionType.contains("IOException", ignoreCase = true)) {
            // Network IO exceptions are usually connection issues
            CommonLogUtil.i(TAG, "Connection error detected by exception type: $exceptionType - $message")
            return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
        }

        // 7. Other disconnect reasons, treat as WiFi disconnect
        CommonLogUtil.i(TAG, "Other disconnect reason, classified as WiFi disconnect: $exceptionType - $message")
        return WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
    }
    
    /**
     * Build file header request command
     * Format: {transferredSize (little-endian)} + {fileId (little-endian)} + 1B
     * Note: transferredSize means transferred size (used for resume transfer), not total file size
     *
     * @param fileId File ID
     * @param transferredSize Transferred size (used for resume transfer)
     * @return Command as hex string
     */
    @Throws(IOException::class)
    private fun buildFileHeaderRequestCommand(fileId: Int, transferredSize: Int): String {
        // Header bytes
        val head = byteArrayOf()

        // Transferred size (little-endian) - represents transferred size, used for resume transfer
        val sizeBytes = transferredSize.toLittleEndianBytes()

        // File ID (little-endian)
        val fileIdBytes = fileId.toLittleEndianBytes()

        // Type ID: 1B
        val typeId = byteArrayOf(0x1B.toByte())

        // Data: sizeBytes + fileIdBytes
        val data = sizeBytes + fileIdBytes

        val command = head + data + typeId
        return command.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }
    
    /**
     * Build transfer complete command
     * Format: data + checksum
     *
     * @return Command as hex string
     */
    @Throws(IOException::class)
    private fun buildTransferCompleteCommand(): String {
        // Header bytes
        val head = byteArrayOf()
        
        // Type ID bytes
        val typeId = byteArrayOf()
        
        // Command bytes
        val cmd1 = byteArrayOf()
        val cmd2 = byteArrayOf(0x01.toByte())
        
        // Data: head + typeId + cmd1 + cmd2
        val data = head + typeId + cmd1 + cmd2
        
        // Checksum: sum all bytes in data
        var sum = 0
        data.forEach { sum += (it.toInt() and 0xFF) }
        val checksum = sum and 0xFF
        
        val command = data + byteArrayOf(checksum.toByte())
        return command.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }
    
    companion object {
        private const val TAG = "WiFiWebSocketManager"
    }
    
    private val reconnectMutex = Mutex()
    
    private val sendMutex = Mutex()
    
    // ping interval
    private var PING_INTERVAL:Long = 100L

    /**
     * Clean up all WebSocket resources
     * Cancel ping heartbeat, connection coroutine, close session and client
     */
    private suspend fun cleanupAllResources() {
        CommonLogUtil.i(TAG, "Cleaning up all WebSocket resources")

        // 1. Cancel connection coroutine
        connectionJob?.cancelAndJoin()
        connectionJob = null

        // 2. Cancel ping heartbeat coroutine
        pingJob?.cancelAndJoin()
        pingJob = null

        // 3. Close WebSocket session
        try {
            session?.close(KtorWebSocketCloseReason.NORMAL)
        } catch (e: Exception) {
            CommonLogUtil.w(TAG, "Error closing session: ${e.message}")
        }
        session = null

        // 4. Close client
        try {
            client?.close()
        } catch (e: Exception) {
            CommonLogUtil.w(TAG, "Error closing client: ${e.message}")
        }
        client = null

        // 5. Clean up other state
        currentConfig = null
        finishAckCallback = null
        isTransferring = false
        lastDisconnectException = null  // Clear disconnect exception info
        networkLostDetected = false  // Clear network lost flag
        socketDisconnectDetected = false  // Clear socket disconnect flag

        CommonLogUtil.i(TAG, "All WebSocket resources cleaned up")
    }
    
    /**
     * Create WebSocket client (cross-platform)
     * @param allowSelfSigned Whether to allow self-signed certificates
     * @return WebSocket client
     */
    private fun createWebSocketClient(allowSelfSigned: Boolean = false): KtorWebSocketClient {
        return KtorWebSocketClientFactory.createWebSocketClient(allowSelfSigned)
    }
    
    /**
     * Connect to WebSocket
     * 
     * @param config WiFi transfer configuration
     */
    suspend fun connect(config: WiFiTransferConfig) {
        // A cleanup left running by handleDisconnection finishes before this connection's resources are set
        disconnectCleanupJob?.join()
        val currentState = _state.value
        CommonLogUtil.i(TAG, "🔗 connect() called, current state: $currentState")
        
        currentSSID = config.ssid
        
        // Check if there are residual connection resources, clean up if any
        val hasResidualResources = client != null || session != null || 
                                   connectionJob != null || pingJob != null
        
        // If there are residual resources or connection state is abnormal, must clean up all resources
        if (hasResidualResources || 
            currentState == WiFiTransferState.CONNECTING || 
            currentState == WiFiTransferState.CONNECTED || 
            currentState == WiFiTransferState.DISCONNECTING) {
            
            CommonLogUtil.w(TAG, "⚠️ Residual resources or active connection detected, cleaning up before new connection...")
            CommonLogUtil.w(TAG, "⚠️ Residual state: client=${client != null}, session=${session != null}, connectionJob=${connectionJob != null}, pingJob=${pingJob != null}")
            
            // Force cleanup all residual resources
            try {
                cleanupAllResources()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                CommonLogUtil.w(TAG, "Error cleaning up residual resources: ${e.message}")
            }
        }
        
        // If state is abnormal, only log warning but continue connection attempt
        if (currentState != WiFiTransferState.IDLE && 
            currentState != WiFiTransferState.DISCONNECTED && 
            currentState != WiFiTransferState.ERROR) {
            CommonLogUtil.w(TAG, "⚠️ Abnormal state, but continuing connection attempt, original state: $currentState")
        }
        
        // Save config, reset flags
        currentConfig = config
        isManualDisconnect = false
        
        // Update state: CONNECTING
        _state.value = WiFiTransferState.CONNECTING
        callback.onWiFiStateChanged(WiFiTransferState.CONNECTING)
        
        // Validate config
        if (config.ipAddress.isBlank()) {
            CommonLogUtil.e(TAG, "Invalid config: ipAddress is empty")
            _state.value = WiFiTransferState.ERROR
            callback.onWiFiConnectionFailed(WiFiTransferError.ConnectionFailed("IP address is empty"))
            _state.value = WiFiTransferState.IDLE
            return
        }
        
        if (config.port <= 0 || config.port > 65535) {
            CommonLogUtil.e(TAG, "Invalid config: port ${config.port} is invalid")
            _state.value = WiFiTransferState.ERROR
            callback.onWiFiConnectionFailed(WiFiTransferError.ConnectionFailed("Invalid port: ${config.port}"))
            _state.value = WiFiTransferState.IDLE
            return
        }
        
        // Build WebSocket URL
        val protocol = if (config.useSSL) "wss" else "ws"
        val url = "$protocol://${config.ipAddress}:${config.port}"
        
        CommonLogUtil.i(TAG, "🔗 === Starting WebSocket connection ===")
        CommonLogUtil.i(TAG, "$url")
        CommonLogUtil.i(TAG, "${config.useSSL}, allowSelfSigned: ${config.useSSL}")
        CommonLogUtil.i(TAG, "${config.ipAddress}, Port: ${config.port}")
        CommonLogUtil.i(TAG, "🔗 Current state: ${_state.value}")
        
        // Network state diagnostics
        CommonLogUtil.i(TAG, "📡 === Network State Diagnostics ===")
        CommonLogUtil.i(TAG, "📡 Target address: ${config.ipAddress}:${config.port}")
        CommonLogUtil.i(TAG, "📡 Connection protocol: ${if (config.useSSL) "WSS (Secure)" else "WS (Plain)"}")
        CommonLogUtil.w(TAG, "⚠️ If 'No network route' error occurs, possible causes:")
        CommonLogUtil.w(TAG, "   1. WiFi connection lost or unstable signal")
        CommonLogUtil.w(TAG, "   2. App went to background (iOS may restrict network access)")
        CommonLogUtil.w(TAG, "   3. Local network permission revoked (iOS 14+ requires user authorization)")
        CommonLogUtil.w(TAG, "   4. Network switch (WiFi ↔ Cellular)")
        CommonLogUtil.w(TAG, "   5. Target device WiFi hotspot closed")
        CommonLogUtil.i(TAG, "📡 === Network State Diagnostics End ===")

        // Create WebSocket client (cross-platform)
        val clientStartTime = currentTimeMillis()
        client = createWebSocketClient(allowSelfSigned = config.useSSL)
        val clientCreateTime = currentTimeMillis() - clientStartTime
        CommonLogUtil.i(TAG, "⏱️ WebSocket client created in ${clientCreateTime}")
        
        // Connect WebSocket in ConnectionThread
        connectionJob = threadManager.launchOnConnectionThread {
            val connectionStartTime = currentTimeMillis()
            try {
                CommonLogUtil.i(TAG, "🔗 Starting client.webSocket(url)...")
                CommonLogUtil.i(TAG, "⏱️ Connection start time: $connectionStartTime")
                
                val webSocketCallStartTime = currentTimeMillis()
                client!!.webSocket(url) {
                    val lambdaDelay = currentTimeMillis() - webSocketCallStartTime
                    CommonLogUtil.i(TAG, "⏱️ client.webSocket() call took ${lambdaDelay}ms to enter lambda")
                    CommonLogUtil.i(TAG, "⏱️ Total time from connection start: ${currentTimeMillis() - connectionStartTime}")
                    try {
                        val sessionSetupStartTime = currentTimeMillis()
                        CommonLogUtil.i(TAG, "🔗 Inside WebSocket lambda, session created")
                        session = this

                        // Read SDK config, decide whether to use receiveDispatchScope
                        var androidWIFIReceiveThreadSwitch = true
                        val config = SDKManagerImp.INSTANCE.config
                        if (config != null) {
                            androidWIFIReceiveThreadSwitch = config.androidWIFIReceiveThreadSwitch
                        }
                        // Connection successful, update state
                        _state.value = WiFiTransferState.CONNECTED
                        val totalConnectionTime = currentTimeMillis() - connectionStartTime
                        CommonLogUtil.i(TAG, "✅ WebSocket connected successfully, session active: ${this.isActive}, androidWIFIReceiveThreadSwitch:${androidWIFIReceiveThreadSwitch}")
                        CommonLogUtil.i(TAG, "⏱️ Total connection time: ${totalConnectionTime}ms (client creation: ${clientCreateTime}ms, webSocket call: ${lambdaDelay}ms, session setup: ${currentTimeMillis() - sessionSetupStartTime}")
                        
                        callback.onWiFiConnected()
                        callback.onWiFiStateChanged(WiFiTransferState.CONNECTED)
                        this.setFrameCallback(threadManager.getReceiveScope(), if (androidWIFIReceiveThreadSwitch) threadManager.getReceiveDispatchScope() else null) { frame ->
                            if (this.isActive && _state.value == WiFiTransferState.CONNECTED) {
                                try {
                                    when (frame) {
                                        is KtorWebSocketFrame.Binary -> {
                                            // Process binary data
                                            dataProcessor(frame.data)
                                        }
                                        is KtorWebSocketFrame.Text -> {
                                            // Process text data
                                            val text = frame.text
                                            if (text == "pong") {
                                                CommonLogUtil.d(TAG, "💓 ping sent Received pong(subsequent pings will be silent)")
                                            } else if (text.equals("", ignoreCase = true) ||
                                                       text.equals("", ignoreCase = true)) {
                                                // ACK response when device processes FINISH command
                                                CommonLogUtil.i(TAG, "📨 Received ACK response for FiNISH command: $text")
                                                // Call FINISH ACK callback
                                                finishAckCallback?.invoke()
                                                finishAckCallback = null
                                            } else {
                                                CommonLogUtil.i(TAG, "📨 Received text: $text")
                                                // Other text data, log and ignore
                                            }
                                        }
                                        is KtorWebSocketFrame.Close -> {
                                            val closeReason = frame.reason
                                            CommonLogUtil.i(TAG, "Connection closed: ${closeReason?.message}")
                                            if (!isManualDisconnect) {
                                                handleDisconnection()
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    CommonLogUtil.e(TAG, "❌ Error processing frame: ${e.message}")
                                    // If exception is connection error (e.g., connection reset by peer), stop receiving
                                    if (e.message?.contains("connection", ignoreCase = true) == true ||
                                        e.message?.contains("SSL", ignoreCase = true) == true ||
                                        e.message?.contains("", ignoreCase = true) == true ||
                                        e.message?.contains("abort", ignoreCase = true) == true) {
                                        CommonLogUtil.e(TAG, "❌ Connection error detected, stopping receive callback")
                                        if (!isManualDisconnect) {
                                            handleDisconnection()
                                        }
                                    }
                                }
                            } else {
                                CommonLogUtil.w(TAG, "WebSocket connection lost during receive, stopping receive callback")
                                if (!isManualDisconnect) {
                                    handleDisconnection()
                                }
                            }
                        }
                        
                        // Start ping heartbeat
                        pingJob = threadManager.launchOnSendThread {
                            startPing()
                        }
                        
                        // Wait for ping job to finish
                        try {
                            pingJob?.join()
                        } catch (e: Exception) {
                            CommonLogUtil.w(TAG, "Error waiting for ping job: ${e.message}")
                        }
                        
                        // WebSocket session ended (successfully closed or disconnected)
                        CommonLogUtil.i(TAG, "🔗 WebSocket session closed")
                        if (!isManualDisconnect && _state.value == WiFiTransferState.CONNECTED) {
                            // If still in CONNECTED state but session is closed, may be connection disconnected
                            handleDisconnection()
                        }
                    } catch (e: CancellationException) {
                        // WebSocket lambda was cancelled (possibly from outer connectionJob cancellation)
                        CommonLogUtil.i(TAG, "🔗 WebSocket lambda cancelled: ${e.message}")
                        // Check if caused by network error
                        if (e.message?.contains("network", ignoreCase = true) == true || 
                            e.message?.contains("route", ignoreCase = true) == true ||
                            e.message?.contains("Parent job is Cancelling", ignoreCase = true) == true) {
                            CommonLogUtil.w(TAG, "⚠️ WebSocket lambda cancelled due to network error or parent cancellation")
                        }
                        throw e  // Re-throw exception, let outer catch block handle it
                    } catch (e: Exception) {
                        CommonLogUtil.e(TAG, "❌ Error in WebSocket lambda: ${e.message}")
                        CommonLogUtil.e(TAG, "❌ Error type: ${e::class.simpleName}")
                        throw e  // Re-throw exception, let outer catch block handle
                    }
                }
                val totalTime = currentTimeMillis() - connectionStartTime
                CommonLogUtil.i(TAG, "🔗 client.webSocket() call completed, total time: ${totalTime}")
            } catch (e: CancellationException) {
                // Connection coroutine cancelled
                val errorMessage = e.message ?: "Unknown"
                CommonLogUtil.i(TAG, "🔗 connectionJob cancelled: $errorMessage")
                
                // Check if cancellation caused by network error (e.g., "No network route")
                val isNetworkError = errorMessage.contains("network", ignoreCase = true) ||
                                    errorMessage.contains("route", ignoreCase = true) ||
                                    errorMessage.contains("Parent job is Cancelling", ignoreCase = true)
                
                if (isNetworkError) {
                    CommonLogUtil.e(TAG, "❌ === Network Error Diagnostics ===")
                    CommonLogUtil.e(TAG, "❌ Error type: CancellationException (Network route failed)")
                    CommonLogUtil.e(TAG, "❌ Error message: $errorMessage")
                    CommonLogUtil.e(TAG, "❌ Target address: ${config.ipAddress}:${config.port}")
                    CommonLogUtil.e(TAG, "❌ Possible causes:")
                    CommonLogUtil.e(TAG, "   1. iOS system reports 'No network route' - cannot find route to target")
                    CommonLogUtil.e(TAG, "   2. This usually means:")
                    CommonLogUtil.e(TAG, "      - WiFi connection lost")
                    CommonLogUtil.e(TAG, "      - App went to background (iOS restriction)")
                    CommonLogUtil.e(TAG, "      - Local network permission revoked")
                    CommonLogUtil.e(TAG, "      - Network switch (WiFi ↔ Cellular)")
                    CommonLogUtil.e(TAG, "      - Target device WiFi hotspot closed")
                    CommonLogUtil.e(TAG, "❌ This is NOT a manual cancellation, but a cascading cancellation due to network layer error")
                    CommonLogUtil.e(TAG, "❌ === Network Error Diagnostics End ===")
                    
                    // Network error should notify caller, let caller know connection failed
                    if (!isManualDisconnect) {
                        handleConnectionError(Exception("Network route failed: $errorMessage", e), config)
                    }
                }
                
                throw e  // Re-throw cancellation exception
            } catch (e: Exception) {
                val totalTime = currentTimeMillis() - connectionStartTime
                CommonLogUtil.e(TAG, "❌ === WebSocket Connection Error ===")
                CommonLogUtil.e(TAG, "❌ Error message: ${e.message}")
                CommonLogUtil.e(TAG, "❌ Error type: ${e::class.simpleName}")
                CommonLogUtil.e(TAG, "❌ Current state: ${_state.value}")
                CommonLogUtil.e(TAG, "❌ Target address: ${config.ipAddress}:${config.port}")
                if (totalTime >= 0) {
                    CommonLogUtil.e(TAG, "❌ Connection time before error: ${totalTime}")
                }
                
                // Check if "No network route" error
                if (e.message?.contains("network route", ignoreCase = true) == true ||
                    e.message?.contains("No network route", ignoreCase = true) == true ||
                    e.message?.contains("unsatisfied", ignoreCase = true) == true ||
                    e::class.simpleName?.contains("Network", ignoreCase = true) == true) {
                    CommonLogUtil.e(TAG, "❌ Network route error detected!")
                    CommonLogUtil.e(TAG, "❌ This usually means iOS system cannot find route to target address")
                    CommonLogUtil.e(TAG, "❌ Please check: WiFi connection, app foreground state, local network permission")
                }
                
                CommonLogUtil.e(TAG, "❌ === WebSocket Connection Error End ===")
                handleConnectionError(e, config)
            }
        }
    }
    
    /**
     * Handle connection error
     */
    private fun handleConnectionError(e: Exception, config: WiFiTransferConfig) {
        CommonLogUtil.e(TAG, "❌ Connection error: ${e.message}")
        
        if (isManualDisconnect) {
            // Manual disconnect, do not reconnect
            CommonLogUtil.i(TAG, "Manual disconnect, skip retry")
            _state.value = WiFiTransferState.IDLE
        } else {
            // Single connection failed, directly callback failure
            _state.value = WiFiTransferState.IDLE
            callback.onWiFiConnectionFailed(WiFiTransferError.ConnectionFailed(e.message ?: "Unknown error"))
        }
    }
    
    /**
     * Handle disconnection
     * When connection is actively disconnected during transfer, directly notify error, do not attempt reconnection
     */
    private fun handleDisconnection() {
        // Prevent duplicate handling
        if (_state.value == WiFiTransferState.DISCONNECTED || 
            _state.value == WiFiTransferState.DISCONNECTING) {
            CommonLogUtil.d(TAG, "Already disconnected or disconnecting, skip handleDisconnection")
            return
        }
        
        // Analyze disconnect reason
        val errorCode = analyzeWifiErrorCode(lastDisconnectException)
        val exception = lastDisconnectException
        
        // Clean up resources (execute in ConnectionThread)
        disconnectCleanupJob = threadManager.launchOnConnectionThread {
            try {
                cleanupAllResources()
                CommonLogUtil.i(TAG, "Cleanup completed in handleDisconnection")
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "Error during cleanup in handleDisconnection: ${e.message}")
            }
        }
        
        // Update state: DISCONNECTED
        _state.value = WiFiTransferState.DISCONNECTED
        callback.onWiFiStateChanged(WiFiTransferState.DISCONNECTED)
        
        // If not manually disconnected, report error during transfer, do not attempt reconnection
        if (!isManualDisconnect) {
            // Connection lost during transfer, directly notify error, do not attempt reconnection
            CommonLogUtil.w(TAG, "[WiFi-Error] Connection lost during transfer, notifying error")
            
            // Generate error message with detailed info
            val errorMessage = getDisconnectErrorMessage(errorCode, exception)
            callback.onWiFiTransferError(WiFiTransferError.TransferFailed(errorMessage))
        } else {
            CommonLogUtil.i(TAG, "Manual disconnect, skip error notification")
        }
        
        // Reset state
        _state.value = WiFiTransferState.IDLE
    }
    
    /**
     * Generate disconnect error message
     * Generate error message based on classified disconnect reason
     */
    private fun getDisconnectErrorMessage(errorCode: WifiErrorCode, exception: Exception?): String {
        val exceptionMessage = exception?.message ?: ""
        
        return when (errorCode) {
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED -> 
                "[WiFi-Error] [WiFi Disconnect] WiFi network disconnected: System detected WiFi network disconnection, possibly due to app entering background or WiFi network lost ($exceptionMessage)"
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED -> 
                "[WiFi-Error] [Socket Disconnect] Socket connection disconnected: WiFi network is still connected but WebSocket connection is lost, possibly due to device closing socket or network issue ($exceptionMessage)"
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED -> 
                "[WiFi-Error] [Device Disconnect] WiFi connection disconnected: Device actively closed WiFi hotspot ($exceptionMessage)"
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED -> 
                "[WiFi-Error] [Network Unreachable] WiFi connection disconnected: Cannot reach target network, possibly due to WiFi network configuration issue or network route unreachable ($exceptionMessage)"
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED -> 
                "[WiFi-Error] [Connection Timeout] WiFi connection disconnected: Connection establishment or data transfer timeout, possibly due to high network latency or slow device response ($exceptionMessage)"
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED -> 
                "[WiFi-Error] [Connection Interrupted] WiFi connection disconnected: Network connection interrupted, possibly due to unstable network or connection unexpectedly closed ($exceptionMessage)"
            else -> "[WiFi-Error] WiFi connection disconnected: $exceptionMessage"
        }
    }
    
    /**
     * Start ping heartbeat
     * Execute in SendThread, send a UDP keep-alive packet every PING_INTERVAL ms
     */
    private suspend fun startPing() {
        var config = SDKManagerImp.INSTANCE.config
        if (config != null) {
            PING_INTERVAL = config.androidUDPPingTimeIntval
        }
        if (PING_INTERVAL < 100){
            PING_INTERVAL = 100L
        }
        CommonLogUtil.i(TAG, "💓 Starting ping heartbeat (interval: ${PING_INTERVAL}")
        
        while (this.session?.isActive == true && _state.value == WiFiTransferState.CONNECTED) {
            // Wait for ping interval
            delay(PING_INTERVAL)

            // Use platform-specific UDP ping implementation
            if (platform() != "") {
                try {
                    val address = currentConfig?.ipAddress
                    if (address != null) {
                        if (sendUdpPing(address, 32003, "soundcore-keep-alive-unicast".encodeToByteArray())) {
                            CommonLogUtil.d(TAG, "Successfully sent UDP keep-alive packet to $address:32003")
                        } else {
                            CommonLogUtil.w(TAG, "Failed to send UDP keep-alive packet to $address:32003")
                        }
                    } else {
                        CommonLogUtil.w(TAG, "IP address not available, skipping UDP ping")
                    }
                } catch (e: Exception) {
                    CommonLogUtil.e(TAG, "❌ Ping failed: ${e.message}")
                    CommonLogUtil.e(TAG, "[DEBUG] Ping failed - state=${_state.value}, session=${this.session != null}, isActive=${this.session?.isActive}")
                    break
                }
            }
        }
        CommonLogUtil.i(TAG, "Ping heartbeat stopped [DEBUG: final state=${_state.value}, session=${this.session != null}]")
    }
    
    /**
     * Disconnect
     */
    suspend fun disconnect() {
        CommonLogUtil.i(TAG, "🔌 Disconnecting WebSocket")
        isManualDisconnect = true
        
        // Update state: DISCONNECTING
        _state.value = WiFiTransferState.DISCONNECTING
        
        // Clean up all resources
        cleanupAllResources()
        
        // Update state: DISCONNECTED
        _state.value = WiFiTransferState.DISCONNECTED
        callback.onWiFiStateChanged(WiFiTransferState.DISCONNECTED)
        
        CommonLogUtil.i(TAG, "WebSocket disconnected")
        
        // Reset state
        _state.value = WiFiTransferState.IDLE
    }
    
    /**
     * Check if WebSocket connection has been established
     * Check both state and session active status
     * 
     * @return Returns true if connected, otherwise returns false
     */
    fun isActuallyConnected(): Boolean {
        val stateConnected = _state.value == WiFiTransferState.CONNECTED
        val sessionActive = session?.isActive == true
        val result = stateConnected && sessionActive
        CommonLogUtil.i(TAG, "WebSocket connection check: state=$stateConnected, sessionActive=$sessionActive, result=$result")
        return result
    }
    
    /**
     * Resume ping
     * Clears the transferring flag
     */
    fun resumePing() {
        isTransferring = false
        CommonLogUtil.i(TAG, "resume ping")
    }

    /**
     * Send WiFi message
     * 
     * Supported message types: FileHeaderRequest, Ping, Finish, TransferComplete.
     * All of them are sent as Text frames.
     * 
     * @param message WiFi message type
     */
    suspend fun sendMessage(message: WiFiMessage) {
        val session = this.session
        if (session == null || !session.isActive) {
            CommonLogUtil.e(TAG, "WebSocket not connected, cannot send message")
            return
        }
        
        try {
            when (message) {
                is WiFiMessage.FileHeaderRequest -> {
                    isTransferring = true
                    // File header request, sent as hex string
                    // Format: transferredSize (little-endian) + fileId (little-endian) + 1B
                    // Note: message.transferredSize means transferred size, not total file size, for resume transfer
                    val hexString = buildFileHeaderRequestCommand(message.fileId, message.transferredSize)
                    session.send(KtorWebSocketFrame.Text(hexString))
                    CommonLogUtil.i(TAG, "Sent file header request: fileId=${message.fileId}, transferredSize=${message.transferredSize} (transferred size for resume) hexString=${hexString}")
                }

                is WiFiMessage.Ping -> {
                    session.send(KtorWebSocketFrame.Text("ping"))
                    CommonLogUtil.d(TAG, "💓 ping sent (subsequent pings will be silent)")
                }

                is WiFiMessage.Finish -> {
                    // FINISH command uses Text format (string "FINISH")
                    session.send(KtorWebSocketFrame.Text("FINISH"))
                    CommonLogUtil.i(TAG, "📤 Sent FINISH command to close WiFi transmission")
                }

                is WiFiMessage.TransferComplete -> {
                    isTransferring = false
                    // Transfer complete command, sent as hex string
                    val hexString = buildTransferCompleteCommand()
                    session.send(KtorWebSocketFrame.Text(hexString))
                    CommonLogUtil.i(TAG, "📤 Sent transfer complete command (1A0A): hexString=${hexString}")
                }

                else -> CommonLogUtil.w(TAG, "Unsupported message type: $message")
            }
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "[WiFi-Error] Failed to send message: ${e.message}")
            callback.onWiFiTransferError(WiFiTransferError.TransferFailed(e.message ?: "Unknown error"))
        }
    }
    
    /**
     * Set FINISH command ACK callback
     */
    fun setFinishAckCallback(callback: () -> Unit) {
        finishAckCallback = callback
    }
    
    /**
     * Set network lost flag
     * Called by NetworkCallback or NetworkMonitor, used for local network disconnect detection
     */
    fun setNetworkLost(networkLost: Boolean) {
        networkLostDetected = networkLost
        if (networkLost) {
            CommonLogUtil.w(TAG, "[WiFi-Error] Network lost detected (NetworkCallback.onLost or NetworkMonitor)")
        }
    }
}
