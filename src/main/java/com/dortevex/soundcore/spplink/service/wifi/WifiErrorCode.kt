package com.dortevex.soundcore.spplink.service.wifi

/**
 * WiFi文件传输错误码枚举
 * 用于统一传输过程中各种错误情况的错误码定义
 */
enum class WifiErrorCode(val errorCode: Int) {
    /**
     * 文件不存在
     */
    FILE_NOT_EXISTS(1),

    /**
     * 本地文件错误
     */
    LOCAL_FILE_ERROR(2),

    /**
     * 文件解码失败
     */
    FILE_DECODE_ERROR(3),

    /**
     * WiFi连接失败
     */
    WIFI_ERROR_CONNECT_FAILED(16),

    /**
     * WiFi密钥错误
     */
    WIFI_ERROR_KEY_FAILED(17),

    /**
     * 用户取消WiFi连接
     */
    WIFI_ERROR_USER_CANCELLED(18)
}
