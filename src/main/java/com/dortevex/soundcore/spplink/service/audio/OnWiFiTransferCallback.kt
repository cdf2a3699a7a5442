/*
 * Callbacks for a WiFi file transfer: connection, a per-file header with size and error code, byte
 * progress, completion, transfer and connection failures typed as WiFiTransferError, a
 * realtime-transfer switch, and WiFiTransferState changes.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferError
import com.dortevex.soundcore.spplink.service.audio.model.WiFiTransferState

interface OnWiFiTransferCallback {

    fun onWiFiConnected()

    fun onWiFiFileHeaderReceived(fileId: Int, fileSize: Int, errorCode: Int)

    fun onWiFiTransferProgress(fileId: Int, totalBytes: Int, transferredBytes: Int)

    fun onWiFiTransferComplete(fileId: Int)

    /**
     * WiFi传输错误
     */
    fun onWiFiTransferError(error: WiFiTransferError)

    /**
     * WiFi连接失败
     */
    fun onWiFiConnectionFailed(error: WiFiTransferError)

    /**
     * 实时传输切换
     */
    fun onRealtimeTransferSwitch()

    /**
     * WiFi状态变化
     */
    fun onWiFiStateChanged(state: WiFiTransferState)
}
