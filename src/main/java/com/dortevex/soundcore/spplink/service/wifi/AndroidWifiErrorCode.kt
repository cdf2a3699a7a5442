package com.dortevex.soundcore.spplink.service.wifi

/**
 * Android WiFi 配置错误码定义
 */
internal enum class AndroidWifiErrorCode(val errorCode: Int)  {
    /** Context 为空 */
    CONTEXT_NULL(0x80),

    /** WiFi 管理器不可用 */
    MANAGER_UNAVAILABLE(0x81),

    /** 连接管理器不可用 */
    CONNECTIVITY_UNAVAILABLE(0x82),

    /** Activity 正在结束 */
    ACTIVITY_FINISHING(0x83),

    /** 网络请求失败 */
    NETWORK_REQUEST_FAILED(0x84),

    /** addNetwork 调用失败 */
    ADD_NETWORK_FAILED(0x85),

    /** enableNetwork 调用失败 */
    ENABLE_NETWORK_FAILED(0x86),

    /** 设备连接超时 */
    CONNECTION_TIMEOUT(0x87),

    /** 权限被拒绝 */
    PERMISSION_DENIED(0x88)
}
