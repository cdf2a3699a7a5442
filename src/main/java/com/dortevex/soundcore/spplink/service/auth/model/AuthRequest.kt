package com.dortevex.soundcore.spplink.service.auth.model

data class AuthRequest(val token: String, val deviceId: String, val userId: String)
