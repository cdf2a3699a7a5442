package com.dortevex.soundcore.spplink.service.auth.model

data class AuthResponse(val code: Int, val message: String)
