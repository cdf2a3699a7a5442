/*
 * Network SSID and password, plus optional IP address and port.
 */
package com.dortevex.soundcore.spplink.service.wifi

data class WifiConnectionInfo(
    val ssid: String,
    val password: String,
    val ipAddress: String? = null,
    val port: Int? = null
)
