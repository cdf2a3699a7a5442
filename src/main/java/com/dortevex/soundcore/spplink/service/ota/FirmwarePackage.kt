package com.dortevex.soundcore.spplink.service.ota

/**
 * Dual-bin firmware package wrapper.
 * Contains paths to BT and WiFi firmware files plus their versions.
 */
data class FirmwarePackage(
        val btVersion: String?,
        val wifiVersion: String?,
        val btfilePath: String?,
        val wififilePath: String?
)
