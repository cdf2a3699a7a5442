package com.dortevex.soundcore.spplink.service.auth

/**
 * SDK Running Environment Enumeration
 *
 * Used to distinguish between development and production environments.
 *
 */
enum class SDKEnvironment {
    /**
     * Development Environment
     */
    DEVELOPMENT,

    /**
     * Production Environment
     */
    PRODUCTION
}
