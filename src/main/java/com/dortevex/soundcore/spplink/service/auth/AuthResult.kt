package com.dortevex.soundcore.spplink.service.auth

/**
 * 认证结果
 *
 * 包含在线验证结果和离线License信息
 */
data class AuthResult(
    /**
     * 最终认证是否成功(在线优先,失败后降级离线)
     */
    val success: Boolean,

    /**
     * 是否在线认证
     */
    val isOnline: Boolean,

    /**
     * 离线License是否有效
     */
    val licenseValid: Boolean = false,

    /**
     * License过期时间
     */
    val licenseExpireTime: Long = 0L,

    /**
     * Token是否已过期
     */
    val tokenExpired: Boolean = false,

    /**
     * 错误信息
     */
    val error: AuthError? = null
)
