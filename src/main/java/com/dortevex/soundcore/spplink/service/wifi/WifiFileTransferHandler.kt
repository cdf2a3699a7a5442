/*
 * Runs one WiFi file transfer. It first checks the MAC address, the IP and port, a numeric ".opus"
 * file name and a connected WebSocket. It then creates a WiFiTransportDispatch and starts it on
 * the send thread, passing the byte count already received for that file. A local
 * OnTransferAudioFile adapter turns the dispatcher's callbacks into this handler's lambdas:
 * progress becomes a percentage, transfer errors map to WifiErrorCode values, and completion sends
 * TransferComplete before clearing the dispatcher and calling onTransferComplete. The dispatcher
 * and WebSocket manager references are shared state: a start replaces them, a stop or a completion
 * clears the dispatcher, and the WebSocket itself is not closed anywhere here.
 */
package com.dortevex.soundcore.spplink.service.wifi

import com.dortevex.soundcore.spplink.getReceivedSn
import com.dortevex.soundcore.spplink.listener.FileTransferError
import com.dortevex.soundcore.spplink.service.audio.OnTransferAudioFile
import com.dortevex.soundcore.spplink.service.audio.WiFiTransportDispatch
import com.dortevex.soundcore.spplink.service.audio.WiFiWebSocketManager
import com.dortevex.soundcore.spplink.service.audio.model.AudioFileSecretKey
import com.dortevex.soundcore.spplink.service.audio.model.WiFiMessage
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferState
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import kotlinx.coroutines.delay

/**
 * WiFi 文件传输处理器
 *
 * 负责文件传输逻辑，包括：
 * - 文件传输启动
 * - 文件传输停止
 * - 文件传输回调处理
 *
 */
class WifiFileTransferHandler(
    private val uuid: String,
    private val onTransferAudioFile: OnTransferAudioFile,
    private val onStateChanged: (WifiState) -> Unit,
    private val onTransferProgress: (
        progress: Int,
        totalBytes: Long,
        transferredBytes: Long,
        sequenceNumber: Int,
        isMark: Boolean
    ) -> Unit,
    private val onTransferComplete: () -> Unit,
    private val onError: (WifiErrorCode, Int, String) -> Unit,
    private val threadManager: WiFiThreadManager,
    private val onCloseWiFi: (() -> Unit)? = null
) {
    companion object {
        private const val TAG = "WifiFileTransferHandler"
    }

    // 当前 WebSocket 管理器实例（供外部调用 resumePing 使用）
    private var currentWebSocketManager: WiFiWebSocketManager? = null
    /**
     * Written from the caller's thread, the send thread (on completion) and the connection thread
     * (on stop). It is null before the first start and after a completion or stop.
     */
    private var wifiTransportDispatch: WiFiTransportDispatch? = null

    /** 获取当前传输分发器 */
    fun getTransportDispatch(): WiFiTransportDispatch? {
        // Returns null when no transfer is set up, for example after completion or stop.
        return wifiTransportDispatch
    }

    /** 恢复 WebSocket Ping。 */
    fun resumePing() {
        // Does nothing until a start has passed validation and saved a manager.
        currentWebSocketManager?.resumePing()
    }

    /**
     * 开始文件传输
     */
    fun startFileTransfer(
        macAddress: String,
        wifiInfo: WifiConnectionInfo,
        webSocketManager: WiFiWebSocketManager,
        filePath: String
    ) {

        CommonLogUtil.i(TAG, "========== Start file transfer ==========")
        CommonLogUtil.i(TAG, "File path: $filePath")

        // 检查是否已有旧的传输实例
        if (wifiTransportDispatch != null) {
            // The old dispatcher is dropped without stopWiFiTransfer being called, and the
            // WebSocket stays open for the new transfer.
            CommonLogUtil.i(TAG, "Detected old transfer instance, cleaning reference (keeping WebSocket connection)")
            // 只清理引用，保持 WebSocket 连接以便复用
            wifiTransportDispatch = null
        }

        // Each failed check reports WIFI_ERROR_CONNECT_FAILED through onError and returns before
        // any new manager or dispatcher is stored.
        if (macAddress.isBlank()) {
            CommonLogUtil.e(TAG, "[WiFi-Error] MAC address not set, cannot start file transfer")
            val errorCode = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            onError(errorCode, errorCode.errorCode, "MAC address not set")
            return
        }

        val ipAddress = wifiInfo.ipAddress
        val port = wifiInfo.port

        if (ipAddress == null || port == null) {
            CommonLogUtil.e(TAG, "[WiFi-Error] WiFi info incomplete, cannot start file transfer")
            val errorCode = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            onError(errorCode, errorCode.errorCode, "WiFi info incomplete")
            return
        }

        // 从 filePath 提取 fileId（文件名，不含扩展名）
        val fileId = if (!filePath.isBlank() && filePath.endsWith(".opus")) {
            // Strips both "/" and "\" separators. For example, "/rec/123.opus" becomes "123.opus",
            // then "123", then fileId 123. A name such as "abc.opus" fails toInt and is reported
            // as an error.
            val fileName = filePath.substringAfterLast("/").substringAfterLast("\\")
            val fileIdStr = fileName.removeSuffix(".opus")
            try {
                fileIdStr.toInt()
            } catch (e: NumberFormatException) {
                CommonLogUtil.e(TAG, "[WiFi-Error] Cannot extract file ID from file path: $filePath")
                onError(
                    WifiErrorCode.WIFI_ERROR_CONNECT_FAILED,
                    WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode,
                    "Cannot extract file ID from file path: $filePath"
                )
                return
            }
        } else {
            // A blank path, or one not ending in ".opus", is rejected.
            CommonLogUtil.e(TAG, "[WiFi-Error] Invalid file path: $filePath")
            val errorCode = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            onError(errorCode, errorCode.errorCode, "Invalid file path: $filePath")
            return
        }

        CommonLogUtil.i(TAG, "Extracted file ID: $fileId")

        // The bytes already stored for this file are found through getReceivedSn and
        // getAppendIdFileSize. The value is later passed to the dispatcher as transferredSize.
        val totalReceivedSize: Long = CommonUtils.getAppendIdFileSize(getReceivedSn(filePath))
        CommonLogUtil.i(TAG, "TotalReceivedSize size: $totalReceivedSize bytes")

        // 验证 WebSocket 连接状态（在启动传输前）
        try {
            // Only a readable state other than CONNECTED aborts the start. If reading the state
            // throws, the exception is logged and the transfer goes ahead.
            val wsState = webSocketManager.state.value
            if (wsState != WiFiTransferState.CONNECTED) {
                CommonLogUtil.e(TAG, "[WiFi-Error] WebSocket not connected, current state: $wsState")
                val errorCode = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
                onError(errorCode, errorCode.errorCode, "WebSocket not connected, state: $wsState")
                return
            }
            CommonLogUtil.i(TAG, "✅ WebSocket connection state verified: $wsState")
        } catch (e: Exception) {
            CommonLogUtil.w(TAG, "⚠️ Cannot get WebSocket state: ${e.message}")
            // 继续执行，让后续逻辑处理
        }

        // 创建文件传输回调
        val transferCallback = object : OnTransferAudioFile {
            override fun onDeleteFileResult(isSuccess: Boolean) {
                CommonLogUtil.d(TAG, "🗑️ Delete file result: $isSuccess")
            }

            override fun onGetAudioFileHead(audioFileSecretKey: AudioFileSecretKey) {
                CommonLogUtil.i(TAG, "📋 File header received")
                onTransferAudioFile.onGetAudioFileHead(audioFileSecretKey)
            }

            override fun onRealtimeAudioFragment(
                fileID: Int,
                audioData: ByteArray,
                isAppendPreAudio: Boolean,
                sequenceNumber: Int,
                isMark: Boolean
            ) {
                CommonLogUtil.d(
                    TAG,
                    "🎵 Realtime audio fragment: fileID=$fileID, size=${audioData.size}, isAppendPreAudio=$isAppendPreAudio"
                )
            }

            // Runs on the send thread in this order: send TransferComplete through the saved
            // manager, wait, then clear the dispatcher and report completion.
            override fun onAudioFileTransferComplete(savaFilePath: String, time: Int) {
                CommonLogUtil.i(TAG, "✅ File transfer complete: $savaFilePath")
                
                // 发送传输完成命令（指令 1A0A）到设备
                threadManager.launchOnSendThread {
                    try {
                        // 步骤1: 发送传输完成命令到设备
                        currentWebSocketManager?.sendMessage(WiFiMessage.TransferComplete)
                        CommonLogUtil.i(TAG, "📤 Sent transfer complete command (1A0A) to device")
                        
                        // 步骤2: 等待指令发送出去
                        delay(600)
                    } catch (e: Exception) {
                        // A send failure is only logged; the cleanup and onTransferComplete below
                        // still run.
                        CommonLogUtil.e(TAG, "❌ Failed to send transfer complete command: ${e.message}")
                    }

                    // 步骤3: 清理 wifiTransportDispatch 引用（仅清理，不关闭 WebSocket 连接），并通知传输完成
                    try {
                        // Only the reference is cleared; the WebSocket stays open for reuse.
                        wifiTransportDispatch = null
                        CommonLogUtil.d(TAG, "Cleaned wifiTransportDispatch reference, WebSocket connection remains open")
                        onTransferComplete()
                    } catch (e: Exception) {
                        CommonLogUtil.w(TAG, "Error cleaning wifiTransportDispatch: ${e.message}")
                    }
                }
            }

            override fun onProgressChanged(
                fileName: Int,
                total: Int,
                current: Int,
                sequenceNumber: Int,
                isMark: Boolean
            ) {
                // Multiplies in Long so large values do not overflow Int. For example, current
                // 1,500,000 and total 2,000,000 give 150,000,000 / 2,000,000 = 75. A total of zero
                // or less gives 0.
                val progress = if (total > 0) (current.toLong() * 100 / total).toInt() else 0
                // total and current are passed on as byte counts along with the computed
                // percentage.
                onTransferProgress(progress, total.toLong(), current.toLong(), sequenceNumber, isMark)
            }

            override fun onTransferFileError(errorCode: FileTransferError) {
                CommonLogUtil.e(TAG, "[WiFi-Error] File transfer error: $errorCode")
                // Matches on the numeric code. The three known codes map to the WifiErrorCode of
                // the same name, and any other code becomes WIFI_ERROR_CONNECT_FAILED.
                when (errorCode.code) {
                    FileTransferError.FILE_NOT_EXISTS.code -> {
                        val wifiErrorCode = WifiErrorCode.FILE_NOT_EXISTS
                        onError(wifiErrorCode, wifiErrorCode.errorCode, "File transfer error: $errorCode")
                    }
                    FileTransferError.LOCAL_FILE_ERROR.code -> {
                        val wifiErrorCode = WifiErrorCode.LOCAL_FILE_ERROR
                        onError(wifiErrorCode, wifiErrorCode.errorCode, "File transfer error: $errorCode")
                    }
                    FileTransferError.FILE_DECODE_ERROR.code -> {
                        val wifiErrorCode = WifiErrorCode.FILE_DECODE_ERROR
                        onError(wifiErrorCode, wifiErrorCode.errorCode, "File transfer error: $errorCode")
                    }
                    else -> {
                        val wifiErrorCode = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
                        onError(wifiErrorCode, wifiErrorCode.errorCode, "File transfer error: $errorCode")
                    }
                }
            }
        }

        // 保存当前 WebSocket 管理器实例（供外部调用 resumePing 使用）
        currentWebSocketManager = webSocketManager

        try {
            // 创建传输分发器
            wifiTransportDispatch = WiFiTransportDispatch(
                macAddress = macAddress,
                uuid = uuid,
                fileTransferCallback = transferCallback,
                threadManager = threadManager
            )
            CommonLogUtil.i(TAG, "✅ WiFiTransportDispatch created and reference set")

            // 开始传输
            threadManager.launchOnSendThread {
                try {
                    // Reads the field when the send thread runs, not when the task is queued. If a
                    // stop has cleared it in between, nothing is started.
                    wifiTransportDispatch?.startWiFiTransfer(
                        webSocketManager = webSocketManager,
                        fileId = fileId,
                        transferredSize = totalReceivedSize.toInt(),
                        fileSavePath = filePath,
                    )
                    CommonLogUtil.i(TAG, "✅ File transfer started")
                } catch (e: Exception) {
                    // An exception from startWiFiTransfer is reported through onError from the
                    // send thread.
                    CommonLogUtil.e(TAG, "[WiFi-Error] Failed to start file transfer: ${e.message}")
                    val errorCode = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
                    onError(errorCode, errorCode.errorCode, "Failed to start file transfer: ${e.message}")
                }
            }

        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "[WiFi-Error] Failed to create WiFiTransportDispatch: ${e.message}")
            val errorCode = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            onError(errorCode, errorCode.errorCode, "Failed to create WiFiTransportDispatch: ${e.message}")
        }
    }

    /**
     * 停止文件传输
     */
    fun stopFileTransfer() {
        CommonLogUtil.i(TAG, "Stop file transfer")

        // Queued on the connection thread, so this method returns before the transfer has stopped.
        threadManager.launchOnConnectionThread {
            try {
                wifiTransportDispatch?.stopWiFiTransfer()
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "Error stopping file transfer: ${e.message}")
            }
            // The reference is cleared even when stopWiFiTransfer throws.
            wifiTransportDispatch = null
        }
    }

}
