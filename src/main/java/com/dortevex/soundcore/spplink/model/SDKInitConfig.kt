package com.dortevex.soundcore.spplink.model

import com.dortevex.soundcore.spplink.service.auth.SDKEnvironment

/**
 * context is typed Any, so any object is accepted. Omitting environment and isDebug gives a
 * DEVELOPMENT setup with logging on.
 */
data class SDKInitConfig(
    val context: Any, // 上下文环境
    val userId: String, // 用户ID
    val deviceId: String, // 设备ID
    val token: String, // 鉴权token
    val licenseJson: String, // 联网授权json
    val license_signature: String, // 联网授权签名
    val environment: SDKEnvironment = SDKEnvironment.DEVELOPMENT, // 环境，默认开发环境
    val isDebug: Boolean? = true, // 日志开关
    val firmwareLogFilePath: String? = null, // 固件日志输出路径
    val commandTimeOut: Long = 5, // 指令发送超时时间，默认5
    val fileTransferInterval: Long = 200, // 文件传输的间隔，默认200
    val isSPPSingleThread: Boolean = false, // SPP链路是否单线程
    val androidUDPPingTimeIntval: Long = 100, // Android WiFi的UDP Ping时间间隔，默认100
    val androidWIFIReceiveThreadSwitch: Boolean = true // Android WiFi接收消息独立线程开关
)
