/*
 * Defines the app's own frame model of binary, text and close frames, where Close carries an
 * optional reason. KtorWebSocketFrameAdapter maps these frames to and from Ktor frames.
 */
package com.dortevex.soundcore.spplink.service.websocket

/**
 * WebSocket 消息帧
 */
sealed interface KtorWebSocketFrame {
    /**
     * 二进制数据帧
     * @property data 二进制数据
     */
    data class Binary(val data: ByteArray) : KtorWebSocketFrame {
        /**
         * The generated data-class equality would compare ByteArray references, so equals and
         * hashCode use the array contents instead. Two Binary frames holding the same bytes are
         * therefore equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Binary) return false
            return data.contentEquals(other.data)
        }

        override fun hashCode(): Int {
            return data.contentHashCode()
        }
    }

    /**
     * 文本数据帧
     * @property text 文本内容
     */
    data class Text(val text: String) : KtorWebSocketFrame

    /**
     * 关闭连接帧
     * @property reason 关闭原因
     */
    data class Close(val reason: KtorWebSocketCloseReason?) : KtorWebSocketFrame
}
