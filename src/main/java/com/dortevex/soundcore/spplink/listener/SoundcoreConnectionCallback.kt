package com.dortevex.soundcore.spplink.listener

import com.dortevex.soundcore.spplink.model.SdkException

/**
 * onDisconnected defaults systemCode and systemMsg to null, so callers may omit both. Overrides
 * inherit these defaults and cannot redeclare them.
 */
interface SoundcoreConnectionCallback {

    /**
     * 设备连接成功
     */
    fun onConnected(macAddress: String, deviceName: String)

    /**
     * 设备连接断开
     * @param macAddress 设备MAC地址
     * @param systemCode 系统错误码，正常断开时为null，异常断开时为系统错误码
     * @param systemMsg 系统错误消息描述，正常断开时为null，异常断开时为错误信息
     */
    fun onDisconnected(macAddress: String, systemCode: Int? = null, systemMsg: String? = null)

    /**
     * 错误回调
     */
    fun onError(macAddress: String, exception: SdkException)
}
