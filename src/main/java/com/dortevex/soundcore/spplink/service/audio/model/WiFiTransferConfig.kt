package com.dortevex.soundcore.spplink.service.audio.model

/**
 * WiFi file transfer configuration
 */
data class WiFiTransferConfig(
    val ssid: String,
    val password: String,
    val ipAddress: String,
    val port: Int = 443,
    val useSSL: Boolean = true
)
