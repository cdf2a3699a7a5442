package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.base.SoundcoreBusinessDispatch
import com.dortevex.soundcore.spplink.device.D3200Device
import com.dortevex.soundcore.spplink.device.DeviceSVCImp
import com.dortevex.soundcore.spplink.listener.FileTransferError
import com.dortevex.soundcore.spplink.service.audio.model.WiFiMessage
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferError
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferState
import com.dortevex.soundcore.spplink.service.dispatch.PacketBufferComplete
import com.dortevex.soundcore.spplink.service.wifi.WiFiThreadManager
import com.dortevex.soundcore.spplink.service.wifi.WifiState
import com.dortevex.soundcore.spplink.utils.CommonLogUtil

/**
 * WiFi Transport Dispatch
 *
 * Coordinates WiFi audio file transport
 * Features:
 * - Init FileTransportDispatch for packet splitting and audio decoding
 * - Manage WiFi connection lifecycle (reuses existing WebSocket connection)
 * - Packet Buffer to process broken/split TWS data packets
 * - Callback notify handling results to upper layer
 * - Use OnTransferAudioFile callback to support transfer continuation
 */
class WiFiTransportDispatch(
    private val macAddress: String,
    private val uuid: String,
    private val fileTransferCallback: OnTransferAudioFile,
    private val threadManager: WiFiThreadManager
) : OnWiFiTransferCallback {

    companion object {
        private const val TAG = "WiFiTransportDispatch"

        /**
         * Device switch to BLE command prefix (0x1A06)
         * Pattern: 09 ff 00 00 01 1a 06
         */
        private val CMD_PREFIX_1A06 = byteArrayOf(0x09, 0xff.toByte(), 0x00, 0x00, 0x01, 0x1a, 0x06)
    }

    // Ensures complete TWS packets (handles packet splitting/merging from WebSocket)
    val packetBufferComplete = PacketBufferComplete()

    // File Transport Dispatcher (processes packets and audio decoding)
    private var fileTransportDispatch: FileTransportDispatch? = null

    // WebSocket Manager (reused from existing connection)
    private var webSocketManager: WiFiWebSocketManager? = null

    // Save File Path
    private var saveFilePath: String? = null

    // Current Transfer State
    private var currentTransferred = 0
    private var currentFileId = 0
    private var fileHeaderRequestSent = false  // Track if FileHeaderRequest has been sent
    private var wifiTotalReceivedBytes = 0L

    /**
     * Clear transfer state (called when transfer completes or stops)
     */
    private fun clearTransferState() {
        // wifiTotalReceivedBytes counts every raw frame byte, control frames included, and is
        // reset only here.
        currentTransferred = 0
        currentFileId = 0
        saveFilePath = null
        fileHeaderRequestSent = false
        wifiTotalReceivedBytes = 0L // Reset received bytes counter
    }

    /**
     * Called when the device requests a switch from WiFi to BLE (1A06 command)
     */
    override fun onRealtimeTransferSwitch() {
        // The upper layer is told synchronously with the current file id and path. The stop job
        // queued below clears both, so they must be read before it runs.
        CommonLogUtil.i(TAG, "🔄 Device requested switch to BLE (1A06 command)")

        // Notify upper layer
        SoundcoreBusinessDispatch.INSTANCE.onRealtimeTransferSwitch(
            macAddress,
            uuid,
            currentFileId,
            saveFilePath
        )

        // Stop the transfer and disconnect on the connection thread
        threadManager.launchOnConnectionThread {
            // Disconnects the socket and drops the dispatcher before CLOSED is reported, so
            // listeners never see CLOSED while this class still holds a connection.
            stopWiFiTransfer()

            // Notify upper layer that WiFi connection is closed
            CommonLogUtil.i(TAG, "Notifying upper layer: WiFi connection closed, mac=$macAddress uuid=$uuid")
            SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIStatusChanged(macAddress, uuid, WifiState.CLOSED)

            // Close the D3200 WiFi transport (the phone leaves the hotspot) and clean up its state
            val device = DeviceSVCImp.getDevice(macAddress, uuid)
            // Only a D3200Device has WiFi state to clean up. Any other device, or none, is just
            // logged.
            if (device is D3200Device) {
                CommonLogUtil.i(TAG, "Cleaning up D3200 WiFi state for device: mac=$macAddress")
                device.closeWiFiTransport()
            } else {
                CommonLogUtil.w(TAG, "Device not found or not D3200Device: mac=$macAddress uuid=$uuid")
            }
        }

        CommonLogUtil.i(TAG, "Notifying upper layer: device requested switch to BLE, mac=$macAddress uuid=$uuid fileID=$currentFileId filePath=$saveFilePath")
    }

    override fun onWiFiConnected() {
        CommonLogUtil.i(TAG, "✅ WiFi connected")
    }

    override fun onWiFiConnectionFailed(error: WiFiTransferError) {
        CommonLogUtil.e(TAG, "[WiFi-Error] WiFi connection failed: $error")
        // Mapping WiFi error to common FileTransferError
        val commonError = when (error) {
            is WiFiTransferError.ConnectionFailed -> FileTransferError.DEVICE_DISCONNECTED
            is WiFiTransferError.Timeout -> FileTransferError.TRANSFER_TIMEOUT
            else -> FileTransferError.DEVICE_DISCONNECTED
        }
        fileTransferCallback.onTransferFileError(commonError)
    }

    override fun onWiFiFileHeaderReceived(fileId: Int, fileSize: Int, errorCode: Int) {
        CommonLogUtil.d(TAG, "onWiFiFileHeaderReceived (handled by FileTransportDispatch): fileId=$fileId, size=$fileSize, error=$errorCode")
    }

    override fun onWiFiStateChanged(state: WiFiTransferState) {
        CommonLogUtil.i(TAG, "WiFi state changed: $state")
    }

    override fun onWiFiTransferComplete(fileId: Int) {
        CommonLogUtil.d(TAG, "onWiFiTransferComplete (handled by FileTransportDispatch): fileId=$fileId")
    }

    override fun onWiFiTransferError(error: WiFiTransferError) {
        // ✅ Detect and log disconnection errors explicitly
        val disconnectType = when {
            // Matching is by substring on the message, and the first tag found wins. With no tag,
            // the log prefix is empty.
            error.message.contains("[WiFi Disconnect]") -> "[WiFi Disconnect]"
            error.message.contains("[Socket Disconnect]") -> "[Socket Disconnect]"
            error.message.contains("[Device Disconnect]") -> "[Device Disconnect]"
            error.message.contains("[Network Unreachable]") -> "[Network Unreachable]"
            error.message.contains("[Connection Timeout]") -> "[Connection Timeout]"
            error.message.contains("[Connection Interrupted]") -> "[Connection Interrupted]"
            else -> ""
        }

        CommonLogUtil.e(TAG, "[WiFi-Error] $disconnectType WiFi transfer error: ${error.message}")

        // Mapping WiFi error to common FileTransferError
        val commonError = when (error) {
            is WiFiTransferError.ConnectionFailed -> FileTransferError.DEVICE_DISCONNECTED
            is WiFiTransferError.TransferFailed -> FileTransferError.DEVICE_DISCONNECTED
            is WiFiTransferError.Timeout -> FileTransferError.TRANSFER_TIMEOUT
            is WiFiTransferError.DecryptionFailed -> FileTransferError.FILE_DECODE_ERROR
        }
        // The mapping above has no else branch, so a new WiFiTransferError subtype fails
        // compilation until it is mapped. In onWiFiConnectionFailed, anything not Timeout becomes
        // DEVICE_DISCONNECTED.
        fileTransferCallback.onTransferFileError(commonError)
    }

    override fun onWiFiTransferProgress(fileId: Int, totalBytes: Int, transferredBytes: Int) {
        // Progress is handled by FileTransportDispatch's OnTransferAudioFile callback
        // We just log it here for debugging
        CommonLogUtil.d(TAG, "onWiFiTransferProgress (handled by FileTransportDispatch): fileId=$fileId, total=$totalBytes, transferred=$transferredBytes")
    }

    /**
     * Process incoming TWS packet data from WebSocket
     */
    fun processIncomingData(data: ByteArray) {
        // Any exception from detection, buffering or the dispatcher is logged and swallowed, so
        // one bad frame never reaches the WebSocket caller and later frames are still processed.
        try {
            // Track WiFi received bytes
            wifiTotalReceivedBytes += data.size.toLong()

            // ✅ CRITICAL: Check for 1A06 command FIRST (before buffering)
            // This command can arrive in any batch and should be detected immediately
            if (data.size >= CMD_PREFIX_1A06.size &&
                CMD_PREFIX_1A06.indices.all { data[it] == CMD_PREFIX_1A06[it] }) {
                // Only the start of this raw frame is checked against the full prefix, before
                // buffering. A 1A06 split across frames, or not at the start of one, is not seen
                // here. The frame is still passed to the buffer below.
                CommonLogUtil.i(TAG, "📨 Received 1A06: Switch to BLE")
                onRealtimeTransferSwitch()  // This will stop transfer and switch to BLE
            }

            // Use PacketBufferComplete to handle packet splitting/merging
            // This ensures complete TWS packets are processed correctly
            val completePackets = packetBufferComplete.processPackets(data)

            // Nothing reaches FileTransportDispatch until the buffer yields at least one whole
            // packet.
            if (completePackets.isEmpty()) {
                CommonLogUtil.d(TAG, "⚠️ No complete packets found in received data, skip")
                return
            }

            // Process each complete packet
            for (packet in completePackets) {
                // Before startWiFiTransfer or after stopWiFiTransfer the dispatcher is null, and
                // complete packets are dropped.
                fileTransportDispatch?.onReceiveFullPackage(packet, packet.size)
            }

        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Error processing incoming data: ${e.message}")
        }
    }

    /**
     * Start WiFi file transfer
     * @param webSocketManager Existing WiFiWebSocketManager to reuse
     * @param fileId File ID to transfer
     * @param transferredSize Already transferred bytes (for resume)
     * @param fileSavePath File save path
     */
    suspend fun startWiFiTransfer(
        webSocketManager: WiFiWebSocketManager,
        fileId: Int,
        transferredSize: Int,
        fileSavePath: String
    ) {
        CommonLogUtil.i(TAG, "🚀 Starting WiFi transfer for file $fileId, already transferred: $transferredSize bytes")
        // State is set before the dispatcher exists and before the request goes out, because the
        // request reads currentFileId and currentTransferred.
        currentFileId = fileId
        saveFilePath = fileSavePath
        currentTransferred = transferredSize
        this.webSocketManager = webSocketManager

        // Init FileTransportDispatch to receive ALL packets from WebSocket (audio + control)
        fileTransportDispatch = FileTransportDispatch(fileTransferCallback)
        // A new dispatcher replaces any previous one and is prepared before the header request, so
        // replies to it find a receiver in place.
        fileTransportDispatch?.prepareSaveFile(fileSavePath)

        CommonLogUtil.i(TAG, "✅ Using existing WebSocket connection, sending file header request")

        // Reset flag when starting new transfer
        fileHeaderRequestSent = false

        // Send FileHeaderRequest immediately if already connected
        if (webSocketManager.state.value == WiFiTransferState.CONNECTED) {
            // If the socket is not CONNECTED, nothing is sent here and the flag stays false.
            fileHeaderRequestSent = true
            // The request carries the bytes already received, so the device can resume from there,
            // not from zero.
            webSocketManager.sendMessage(WiFiMessage.FileHeaderRequest(
                currentFileId,
                currentTransferred
            ))
        }
    }

    /**
     * Stop WiFi transfer and disconnect
     */
    suspend fun stopWiFiTransfer() {
        // A second call finds webSocketManager null and does not disconnect again, but still
        // clears the transfer state.
        CommonLogUtil.i(TAG, "⏹️ Stopping WiFi transfer")

        // Disconnect WebSocket
        webSocketManager?.disconnect()
        webSocketManager = null

        // Cleanup dispatcher
        fileTransportDispatch = null

        // Clear transfer state
        clearTransferState()
    }
}
