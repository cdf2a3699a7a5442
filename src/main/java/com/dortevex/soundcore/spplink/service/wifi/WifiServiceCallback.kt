package com.dortevex.soundcore.spplink.service.wifi

/**
 * WiFi服务回调接口
 */
interface WifiServiceCallback {
    /**
     * WiFi配对成功
     * @param ipAddress 设备IP地址
     * @param port 设备端口
     */
    fun onWifiConfigSuccess(ipAddress: String, port: Int)

    /**
     * WiFi连接成功
     */
    fun onWifiConnected()

    /**
     * WiFi连接关闭
     */
    fun onWifiClosed()

    /**
     * WiFi已扫描
     */
    fun onWifiScanned()

    /**
     * 状态改变回调
     * @param state 新状态
     */
    fun onStateChanged(state: WifiState)

    /**
     * 错误回调
     * @param wifiErrorCode WiFi错误码
     * @param errorCode 原始错误码
     * @param detail 错误详情
     */
    fun onError(wifiErrorCode: WifiErrorCode, errorCode: Int, detail: String? = null)

    /**
     * 传输进度回调
     *
     * @param progress 进度
     * @param totalBytes 总大小 (字节)
     * @param transferredBytes 已传输大小 (字节)
     * @param sequenceNumber 包序号
     * @param isMark 标记
     */
    fun onTransferProgress(progress: Int, totalBytes: Long, transferredBytes: Long, sequenceNumber: Int, isMark: Boolean)

    /**
     * 传输完成回调
     */
    fun onTransferComplete()
}
