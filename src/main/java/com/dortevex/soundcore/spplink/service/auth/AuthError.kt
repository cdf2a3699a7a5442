package com.dortevex.soundcore.spplink.service.auth

/**
 * 认证错误
 */
data class AuthError(
    val code: Int,
    val message: String
)
