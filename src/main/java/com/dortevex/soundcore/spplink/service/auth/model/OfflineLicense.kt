package com.dortevex.soundcore.spplink.service.auth.model

data class OfflineLicense(
    val appId: String,
    val userId: String,
    val deviceId: String,
    val licenseExpireTime: Long
)
