/*
 * Drives a WiFi hand-off for one device. It sends the network credentials to the device and waits
 * up to a fixed timeout for the device to answer with an IP and port. It then joins the network
 * and opens a WebSocket that later carries audio file transfers. The device's answer reaches this
 * class only through the dispatcher that registerDispatch adds to the device's business process
 * list. Connecting, closing and failure cleanup run as coroutines on one shared WiFi thread
 * manager, which closeWifi, connectToWifi and startWifiPairing re-initialise when an earlier path
 * has shut it down. All paths share the state, the stored connection info, the MAC address and the
 * WebSocket manager reference, and every state change except the reset in release goes through
 * updateState.
 */
package com.dortevex.soundcore.spplink.service.wifi

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.service.audio.OnTransferAudioFile
import com.dortevex.soundcore.spplink.service.audio.WiFiWebSocketManager
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Handlers are created lazily on first use, and all of them share one thread manager and call back
 * into this instance.
 */
class WifiService(
    private val device: SoundcoreDevice,
    private val onTransferAudioFile: OnTransferAudioFile
) {
    companion object {
        private const val TAG = "WifiService"
    }

    // ===== Thread Management =====
    private val threadManager = WiFiThreadManager()

    // ===== Business Components (Lazy Initialized) =====
    private val wifiSendManager by lazy { WiFiSendManager(device) }
    /**
     * Handle to the pending confirmation timeout; it is cleared both when cancelled and when it
     * fires, so a non-null value means a timeout may still be running.
     */
    private var mWIFIConfigTimeoutJob: Job? = null
    /**
     * Seconds the device has to answer the credentials; startWIFIOpenConfirmTimeout multiplies
     * this by 1000, so 60 becomes a 60000 ms delay.
     */
    private val mBindingTimeoutSeconds: Long = 60
    /**
     * Built in startWifiPairing with SSID and password only; handleConfigSuccess adds IP and port,
     * and handleConfigFailed and release set it back to null, so readers must check it.
     */
    private var wifiInfo: WifiConnectionInfo? = null
    /**
     * Used only by startFileTransfer, which refuses to start while it is null or blank.
     */
    private var macAddress: String? = null
    /**
     * Set either by the connection handler's creation callback or by connect's return value, so it
     * can exist before connect finishes; release drops the reference without disconnecting.
     */
    private var webSocketManager: WiFiWebSocketManager? = null

    // ===== Callback =====
    private var listener: WifiServiceCallback? = null

    /**
     * Given the shared thread manager as soon as it is built, before any other call reaches it.
     */
    private val wifiConnectionManager by lazy {
        WiFiConnectionManager().apply {
            setWiFiThreadManager(threadManager)
        }
    }
    /**
     * Zero until startWifiPairing stores the caller's value; connectToWifi waits this long before
     * connecting.
     */
    private var wifiConnectionDelayMS: Long = 0
    /**
     * Routes connection events back here: state changes go through updateState and failures go to
     * handleConnectionFailed. Incoming data goes to the file transfer handler's transport
     * dispatch, which builds that handler if needed. The WebSocket manager is saved as soon as it
     * is created.
     */
    private val connectionHandler by lazy {
        WifiConnectionHandler(
            wifiConnectionManager = wifiConnectionManager,
            threadManager = threadManager,
            onStateChanged = { state -> updateState(state) },
            onConnected = { handleWebSocketConnected() },
            onConnectionFailed = { code, msg -> handleConnectionFailed(code, msg) },
            onTransferError = { code, errorCode, message -> listener?.onError(code, errorCode.toInt(), message) },
            onDataReceived = { data -> fileTransferHandler.getTransportDispatch()?.processIncomingData(data) },
            onWebSocketManagerCreated = { manager ->
                CommonLogUtil.i(TAG, "📡 WebSocket manager created, saving reference")
                webSocketManager = manager
            }
        )
    }

    /**
     * Converts the progress values to Int and Long for the listener; a realtime-switch request
     * triggers closeWifi, which tears down the whole WiFi path.
     */
    private val fileTransferHandler by lazy {
        WifiFileTransferHandler(
            uuid = device.mUuid,
            onTransferAudioFile = onTransferAudioFile,
            onStateChanged = { state -> updateState(state) },
            onTransferProgress = { progress, transferred, total, speed, isBigFile ->
                listener?.onTransferProgress(
                    progress.toInt(),
                    transferred.toLong(),
                    total.toLong(),
                    speed.toInt(),
                    isBigFile
                )
            },
            onTransferComplete = { listener?.onTransferComplete() },
            onError = { code, errorCode, message -> listener?.onError(code, errorCode.toInt(), message) },
            threadManager = threadManager,
            onCloseWiFi = {
                CommonLogUtil.i(TAG, "Closing WiFi due to realtime transfer switch request")
                closeWifi()
            }
        )
    }

    /**
     * closeWifi hands this handler the WebSocket manager and connection info at the moment of
     * closing.
     */
    private val closeHandler by lazy {
        WifiCloseHandler(
            wifiConnectionManager = wifiConnectionManager,
            wifiSendManager = wifiSendManager
        )
    }

    // ===== State =====
    private var currentState: WifiState = WifiState.IDLE
    /**
     * Non-null only while it is registered in the device's business process list, so registration
     * and removal each happen at most once.
     */
    private var dispatch: WifiMessageDispatch? = null
    /**
     * The running connect coroutine; it is cancelled by a new connectToWifi, by a config failure
     * and by closeWifi.
     */
    private var connectionJob: Job? = null

    fun getCurrentState(): WifiState = currentState
    /**
     * Cancel the WiFi configuration timeout task.
     */
    private fun cancelWIFIConfigTimeoutJob() {
        // The field is cleared even when the job has already finished, so a later check never sees
        // a stale handle.
        mWIFIConfigTimeoutJob?.let { job ->
            if (job.isActive) {
                CommonLogUtil.i(TAG, "Canceled binding confirmation timeout")
                job.cancel()
            }
            mWIFIConfigTimeoutJob = null
        }
    }
    /**
     * Called from the dispatcher when the device rejects the credentials. It cancels any connect,
     * tears down the WebSocket and the thread manager, clears the stored info and reports
     * CONNECT_FAILED.
     */
    private fun handleConfigFailed(errorCode: Int, errorMessage: String? = null) {
        var errorMessage = errorMessage
        // Example: the device reports code -1 with no text, so the listener gets the fixed
        // incomplete-packet message instead of "WiFi config failed, error code: -1".
        if (errorMessage == null && errorCode == -1) {
            errorMessage = "Firmware returned incomplete packet, missing IP and port info"
        }

        val finalMsg = if (errorMessage != null) ", detail: $errorMessage" else ""
        CommonLogUtil.e(TAG, "❌ WiFi config failed, error code: $errorCode$finalMsg")
        CommonLogUtil.e(TAG, "🛑 Terminate all WiFi related processes")

        connectionJob?.cancel()
        connectionJob = null
        CommonLogUtil.i(TAG, "Cleanup WebSocket connection")
        // Cleanup runs on the connection thread after 300 ms. The thread manager is shut down in
        // finally, so the shutdown happens even if disconnect throws, and startWifiPairing must
        // re-initialise it before reuse.
        threadManager.launchOnConnectionThread {
            try {
                delay(300)
                webSocketManager?.disconnect()
                webSocketManager = null
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "Error cleaning up WebSocket: ${e.message}")
            } finally {
                try {
                    CommonLogUtil.i(TAG, "🧵 Shutting down WiFi thread manager due to config failure")
                    threadManager.shutdown()
                    CommonLogUtil.i(TAG, "✅ WiFi thread manager shutdown completed")
                } catch (e: Exception) {
                    CommonLogUtil.e(TAG, "❌ Error shutting down WiFi thread manager: ${e.message}")
                }
            }
        }

        // These steps run at once on the caller's thread, while the queued cleanup is still
        // waiting, so the listener sees ERROR before the socket is closed.
        connectionHandler.resetRetryCount()
        wifiInfo = null
        updateState(WifiState.ERROR)
        listener?.onError(
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
            WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
            errorMessage ?: "WiFi config failed, error code: $errorCode"
        )
    }

    /**
     * Called from the dispatcher when the device accepts the credentials and reports where it can
     * be reached.
     */
    private fun handleConfigSuccess(ip: String, port: Int) {
        CommonLogUtil.i(TAG, "✅ WiFi config success")
        CommonLogUtil.d(TAG, "   Device IP: $ip")
        CommonLogUtil.d(TAG, "   Device port: $port")

        // copy keeps the SSID and password from startWifiPairing; if the info was already cleared,
        // it stays null and connectToWifi below reports it as incomplete.
        wifiInfo = wifiInfo?.copy(
            ipAddress = ip,
            port = port
        )

        updateState(WifiState.PAIRING_SUCCESS)

        CommonLogUtil.i(TAG, "🔌 WiFi config success, disconnect BLE connection, prepare to switch to WiFi transfer")
        // The device link is dropped before the WiFi connect starts; the log above calls it BLE.
        device.disconnect()

        listener?.onWifiConfigSuccess(ip, port)
        // Integer division: a 2500 ms delay is logged as 2 seconds.
        CommonLogUtil.i(TAG, "⏱️ Auto connect WiFi after ${this.wifiConnectionDelayMS / 1000} seconds delay...")
        connectToWifi()
    }

    /**
     * Receives failures from the connection handler; a null code takes the first branch because it
     * never equals the user-cancelled code.
     */
    private fun handleConnectionFailed(errorCode: Int?, errorMessage: String?) {
        // Example: code 255 is logged as 0xff.
        CommonLogUtil.e(
            TAG,
            "[WiFi-Error] Connection failed (errorCode: 0x${errorCode?.toString(16) ?: "null"}): $errorMessage"
        )
        updateState(WifiState.ERROR)

        // A user cancellation is reported under its own code, so the listener can tell it apart
        // from a real failure.
        if (errorCode != WifiErrorCode.WIFI_ERROR_USER_CANCELLED.errorCode) {
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                errorMessage
            )
        } else {
            CommonLogUtil.i(TAG, "User cancelled WiFi connection, no need to notify firmware to reconnect BLE")
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_USER_CANCELLED,
                WifiErrorCode.WIFI_ERROR_USER_CANCELLED.errorCode,
                errorMessage
            )
        }
    }

    /**
     * The network watchers are installed only once the WebSocket is up; closeWifi and release set
     * them back to null.
     */
    private fun handleWebSocketConnected() {
        CommonLogUtil.i(TAG, "✅ WebSocket connection established successfully")

        // Only the switch to disabled is acted on; enabling WiFi does nothing here.
        wifiConnectionManager.setWiFiStateListener { isEnabled ->
            if (!isEnabled) {
                CommonLogUtil.w(TAG, "[WiFi-Error] System WiFi disabled detected, notifying network lost")
                notifyNetworkLost()
            }
        }

        wifiConnectionManager.setNetworkLostListener {
            CommonLogUtil.w(TAG, "[WiFi-Error] WiFi network disconnected detected, notifying network lost")
            notifyNetworkLost()
        }

        listener?.onWifiConnected()
    }

    /**
     * Calling this again restarts the timeout instead of stacking a second one.
     */
    private fun startWIFIOpenConfirmTimeout() {
        this.cancelWIFIConfigTimeoutJob()
        CommonLogUtil.i(
            TAG,
            "Started wifi open timeout job, expires after $mBindingTimeoutSeconds seconds"
        )
        // If neither dispatcher callback cancels this job within the timeout, it reports a config
        // timeout; it does not change the state.
        mWIFIConfigTimeoutJob = threadManager.launchOnConnectionThread {
            delay(mBindingTimeoutSeconds * 1000)
            CommonLogUtil.w(TAG, "⏰ do wifi open timeout, device not response within $mBindingTimeoutSeconds seconds")
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                "WiFi config timeout, device did not respond within $mBindingTimeoutSeconds seconds"
            )
            mWIFIConfigTimeoutJob = null
        }
    }

    /**
     * Once the dispatcher is removed, device messages no longer reach the config callbacks.
     */
    private fun unregisterDispatch() {
        dispatch?.let {
            device.mDeviceBusinessProcessList.remove(it)
            dispatch = null
        }
        CommonLogUtil.i(TAG, "Unregister WiFi message dispatcher")
    }

    /**
     * Every transition is logged and sent to the listener from here; release sets IDLE without
     * going through this.
     */
    private fun updateState(newState: WifiState) {
        val oldState = currentState
        currentState = newState
        CommonLogUtil.i(TAG, "State changed: $oldState -> $newState")
        listener?.onStateChanged(newState)
    }

    /**
     * Runs the close sequence; the file transfer handler also calls it when it asks for a realtime
     * switch.
     */
    fun closeWifi() {
        CommonLogUtil.i(TAG, "========== Close WiFi ==========")
        // A config failure or an earlier close may have shut the thread manager down, so it is
        // brought back up before launching.
        if (!threadManager.isInitialized()) {
            threadManager.init()
        }
        // The watchers are removed at once, ahead of the delayed close, so they cannot call
        // notifyNetworkLost during teardown.
        wifiConnectionManager.cleanupWebSocketConnection()
        wifiConnectionManager.setWiFiStateListener(null)
        wifiConnectionManager.setNetworkLostListener(null)
        updateState(WifiState.CLOSING)
        threadManager.launchOnConnectionThread {
            try {
                delay(300)
                // close must run before release, because release nulls the WebSocket manager and
                // the info passed here.
                closeHandler.close(webSocketManager, wifiInfo)
                release()
                CommonLogUtil.i(TAG, "WiFi close process completed, update state to CLOSED")
                updateState(WifiState.CLOSED)
                listener?.onWifiClosed()
            } catch (e: Exception) {
                CommonLogUtil.e(TAG, "[WiFi-Error] Error closing WiFi: ${e.message}")
                updateState(WifiState.CLOSED)
                listener?.onWifiClosed()
            } finally {
                // Cancels any pending connect and shuts down the thread manager that this close
                // ran on.
                try {
                    CommonLogUtil.i(TAG, "🧵 Shutting down WiFi thread manager")
                    connectionJob?.cancel()
                    connectionJob = null
                    threadManager.shutdown()
                    CommonLogUtil.i(TAG, "✅ WiFi thread manager shutdown completed")
                } catch (e: Exception) {
                    CommonLogUtil.e(TAG, "❌ Error shutting down WiFi thread manager: ${e.message}")
                }
            }
        }
    }

    /**
     * The checks run in order: credentials first, then the IP and port from the device. Each
     * missing piece is reported as CONNECT_FAILED and the state is left unchanged.
     */
    fun connectToWifi() {
        CommonLogUtil.i(TAG, "========== prepare Connect WiFi ==========")

        val info = wifiInfo
        if (info == null || info.ssid.isBlank() || info.password.isBlank()) {
            CommonLogUtil.e(TAG, "[WiFi-Error] WiFi info incomplete, cannot connect")
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                "WiFi info incomplete"
            )
            return
        }

        if (info.ipAddress == null || info.port == null) {
            CommonLogUtil.e(TAG, "[WiFi-Error] Missing device IP or port info")
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                "Missing device IP or port info"
            )
            return
        }

        updateState(WifiState.CONNECTING)
        // The retry count is reset so each call starts a fresh series of attempts.
        connectionHandler.resetRetryCount()

        // Cancelling the previous job keeps only one connect in flight.
        connectionJob?.cancel()

        if (!threadManager.isInitialized()) {
            threadManager.init()
        }

        connectionJob = threadManager.launchOnConnectionThread {
            try {
                delay(wifiConnectionDelayMS)
                CommonLogUtil.i(TAG, "⏱️ Delay ended, starting WiFi connection, delay: ${wifiConnectionDelayMS}ms")
                // If connect returns null, any reference already set by the creation callback is
                // kept.
                val manager = connectionHandler.connect(
                    ssid = info.ssid,
                    password = info.password,
                    ipAddress = info.ipAddress,
                    port = info.port,
                    wifiInfo = info,
                    wifiTransportDispatch = fileTransferHandler.getTransportDispatch(),
                    onWifiScanned = { listener?.onWifiScanned() }
                )
                if (manager != null) {
                    webSocketManager = manager
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CommonLogUtil.e(TAG, "[WiFi-Error] Error connecting WiFi: ${e.message}")
                updateState(WifiState.ERROR)
                listener?.onError(
                    WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                    WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                    e.message
                )
            }
        }
    }

    /**
     * Check if WebSocket is actually connected (including connection state and IP/port info integrity)
     */
    fun isWebSocketActuallyConnected(): Boolean {
        // Both fields are read once, so the checks below use one consistent pair.
        val manager = webSocketManager
        val info = wifiInfo

        // Check if WebSocket manager exists and is in connected state
        val isWebSocketConnected = manager?.isActuallyConnected() == true

        // Check if IP and port info are complete
        val isWifiInfoComplete = info?.ipAddress != null &&
                               info.ipAddress.isNotBlank() &&
                               info.port != null &&
                               info.port > 0

        // Example: a connected socket with port 0 or a blank IP still gives false.
        val result = isWebSocketConnected && isWifiInfoComplete

        CommonLogUtil.d(TAG, "WebSocket actual connection check: managerExists=${manager != null}, " +
                                "webSocketConnected=$isWebSocketConnected, " +
                                "infoComplete=$isWifiInfoComplete, " +
                                "result=$result")

        if (info != null) {
            CommonLogUtil.d(TAG, "WiFi info: ipAddress=${info.ipAddress}, port=${info.port}")
        }

        return result
    }
    /**
     * A second call returns early; the device's success or failure answer reaches this service
     * only while the dispatcher is registered.
     */
    fun registerDispatch() {
        if (dispatch != null) return

        CommonLogUtil.i(TAG, "Register WiFi message dispatcher")

        dispatch = WifiMessageDispatch(object : OnWifiCallback {
            override fun onWiFiConfigFailed(errorCode: Int) {
                cancelWIFIConfigTimeoutJob()
                handleConfigFailed(errorCode)
            }

            override fun onWiFiConfigSuccess(ipAddress: String, port: Int) {
                cancelWIFIConfigTimeoutJob()
                handleConfigSuccess(ipAddress, port)
            }
        })
        // The non-null assertion holds because dispatch was assigned just above.
        device.mDeviceBusinessProcessList.add(dispatch!!)
    }

    /**
     * Notify network lost to the WebSocket manager
     */
    fun notifyNetworkLost() {
        // Only flags the WebSocket manager; if none exists, nothing happens.
        CommonLogUtil.w(TAG, "[WiFi-Error] Network lost detected, notifying WebSocket manager")
        webSocketManager?.setNetworkLost(true)
    }

    // ===== Resource Release and Destruction =====
    /**
     * Release all WiFi-related resources
     *
     * Responsibilities:
     * 1. Drop the WebSocket manager reference
     * 2. Clear file transfer resources and callbacks
     * 3. Reset state and connection info
     * 4. Unregister message dispatcher and disable callbacks
     */
    fun release() {
        // closeWifi calls this after the close handler finishes. It sets IDLE without notifying
        // the listener and does not shut the thread manager down.
        CommonLogUtil.i(TAG, "Release WiFi Service resources")

        wifiConnectionManager.setWiFiStateListener(null)
        wifiConnectionManager.setNetworkLostListener(null)
        webSocketManager = null
        // Any transfer in progress is stopped before the dispatcher and the stored info are
        // dropped.
        fileTransferHandler.stopFileTransfer()
        unregisterDispatch()
        currentState = WifiState.IDLE

        wifiInfo = null
        macAddress = null

        CommonLogUtil.i(TAG, "✅ WiFi Service resource release started (async cleanup)")
    }

    fun resumePing() {
        fileTransferHandler.resumePing()
    }

    fun setCallback(callback: WifiServiceCallback) {
        this.listener = callback
    }

    fun getWifiInfo(): WifiConnectionInfo? = wifiInfo

    /**
     * Kept until release clears it; only a masked form is logged.
     */
    fun setMacAddress(macAddress: String) {
        this.macAddress = macAddress
        CommonLogUtil.i(TAG, "Set MAC address: ${toLogSafeMac(macAddress)}")
    }

    // ===== File Transfer =====
    fun startFileTransfer(filePath: String) {
        // Checks the MAC, then the IP and port, then the WebSocket manager; the first missing one
        // is reported and the transfer does not start.
        CommonLogUtil.i(TAG, "========== Start file transfer ==========")
        CommonLogUtil.i(TAG, "File path: $filePath")

        val mac = macAddress
        if (mac.isNullOrBlank()) {
            CommonLogUtil.e(TAG, "[WiFi-Error] MAC address not set, cannot start file transfer")
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                "MAC address not set"
            )
            return
        }

        val info = wifiInfo
        if (info == null || info.ipAddress == null || info.port == null) {
            CommonLogUtil.e(TAG, "[WiFi-Error] WiFi info incomplete, cannot start file transfer")
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                "WiFi info incomplete"
            )
            return
        }

        val wsManager = webSocketManager
        if (wsManager == null) {
            CommonLogUtil.e(TAG, "[WiFi-Error] WebSocket manager not created, cannot start file transfer")
            listener?.onError(
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                "WebSocket manager not created"
            )
            return
        }

        fileTransferHandler.startFileTransfer(mac, info, wsManager, filePath)
    }

    // ===== WiFi Pairing =====
    fun startWifiPairing(ssid: String, password: String, wifiConnectionDelayMS: Long) {
        // handleConfigFailed shuts the thread manager down, and this service is reused.
        if (!threadManager.isInitialized()) {
            threadManager.init()
        }
        // Stored for connectToWifi, which runs only after the device confirms.
        this.wifiConnectionDelayMS = wifiConnectionDelayMS
        CommonLogUtil.i(TAG, "========== Start WiFi pairing process ==========")
        CommonLogUtil.i(TAG, "SSID: $ssid")
        CommonLogUtil.d(TAG, "Password: ******")
        updateState(WifiState.PAIRING)
        // Only the SSID and password are known at this point; the IP and port arrive in
        // handleConfigSuccess.
        wifiInfo = WifiConnectionInfo(ssid, password)
        wifiSendManager.sendWiFiConfig(ssid, password)
        // The timeout starts after the command is sent, so the device gets the full
        // mBindingTimeoutSeconds to answer.
        startWIFIOpenConfirmTimeout()
        CommonLogUtil.i(TAG, "WiFi config command sent, waiting for device response...")
    }
}
