package com.dortevex.soundcore.spplink.service.wifi

/**
 * WiFi 配置回调接口
 */
interface OnWifiCallback {

    /**
     * WiFi 配置成功回调
     *
     * @param ipAddress 音箱的 IP 地址
     * @param port 通信端口
     */
    fun onWiFiConfigSuccess(ipAddress: String, port: Int)

    /**
     * WiFi 配置失败回调
     *
     * @param errorCode 错误码
     */
    fun onWiFiConfigFailed(errorCode: Int)
}
