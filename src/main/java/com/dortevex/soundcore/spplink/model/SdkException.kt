/*
 * Carries an SDK error code and message as an immutable value, optionally paired with a system
 * error code and message. Only systemCode decides whether system details exist, and fullMessage
 * and toString both branch on it; the companion factories just forward to the constructor.
 */
package com.dortevex.soundcore.spplink.model

/**
 * SDK异常数据类，包含SDK错误码和系统错误信息
 */
data class SdkException(
    val code: Int,                    // SDK错误码
    val message: String,              // SDK错误消息
    val systemCode: Int? = null,      // 系统错误码
    val systemMsg: String? = null     // 系统错误消息
) {
    /**
     * 是否包含系统错误信息
     */
    val hasSystemError: Boolean
        get() = systemCode != null

    /**
     * 获取完整的错误消息，包含系统错误信息
     */
    fun fullMessage(): String {
        return buildString {
            append(message)
            if (systemCode != null) {
                // For example, systemCode 12 with a null systemMsg appends a newline and then
                // "System Error: [12] Unknown error". A systemMsg without a systemCode is never
                // shown.
                append("\nSystem Error: [$systemCode] ${systemMsg ?: "Unknown error"}")
            }
        }
    }

    /**
     * 获取简短的错误消息（仅SDK错误消息）
     */
    fun shortMessage(): String = message

    override fun toString(): String {
        return if (hasSystemError) {
            "SdkException(code=$code, message=\"$message\", systemCode=$systemCode, systemMsg=\"$systemMsg\")"
        } else {
            "SdkException(code=$code, message=\"$message\")"
        }
    }

    companion object {
        /**
         * 创建仅包含SDK错误码的异常对象
         */
        fun sdk(code: Int, message: String): SdkException {
            return SdkException(code, message)
        }

        /**
         * 创建包含SDK和系统错误码的异常对象
         */
        fun withSystem(
            code: Int,
            message: String,
            systemCode: Int?,
            systemMsg: String?
        ): SdkException {
            return SdkException(code, message, systemCode, systemMsg)
        }
    }

}
