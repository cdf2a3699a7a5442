/*
 * Converts between Ktor Frame objects and the sealed KtorWebSocketFrame model in both directions.
 * Incoming text, binary and close frames are read into the model. Outgoing frames are built from
 * it, and a missing close reason is filled in with a normal closure.
 */
package com.dortevex.soundcore.spplink.service.websocket

import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readReason
import io.ktor.websocket.readText

/**
 * WebSocket帧适配器对象
 *
 * 提供在不同WebSocket帧类型之间进行转换的方法，包括从Ktor帧到自定义帧的适配以及反向适配
 */
object KtorWebSocketFrameAdapter {

    /**
     * 将Ktor WebSocket帧适配为自定义WebSocket帧
     *
     * @param frame Ktor WebSocket帧实例
     * @return 转换后的自定义WebSocket帧
     */
    suspend fun adaptFromKtor(frame: Frame): KtorWebSocketFrame {
        // Ping, pong and any other frame type has no model counterpart and throws
        // IllegalArgumentException, so callers must filter those frames or catch the exception.
        return when (frame) {
            is Frame.Text -> KtorWebSocketFrame.Text(frame.readText())
            is Frame.Binary -> KtorWebSocketFrame.Binary(frame.readBytes())
            is Frame.Close -> {
                // readReason gives null when the close payload is too short to hold a code, which
                // yields Close(null).
                val closeReason = frame.readReason()?.let {
                    KtorWebSocketCloseReason(
                        code = it.code,
                        message = it.message
                    )
                }
                KtorWebSocketFrame.Close(closeReason)
            }

            else -> throw IllegalArgumentException("Unsupported frame type: ${frame.frameType}")
        }
    }

    /**
     * 将自定义WebSocket帧适配为Ktor WebSocket帧
     *
     * @param frame 自定义WebSocket帧实例
     * @return 转换后的Ktor WebSocket帧
     */
    fun adaptToKtor(frame: KtorWebSocketFrame): Frame {
        return when (frame) {
            is KtorWebSocketFrame.Text -> Frame.Text(frame.text)
            is KtorWebSocketFrame.Binary -> Frame.Binary(true, frame.data)
            is KtorWebSocketFrame.Close -> {
                // A null reason becomes code 1000 with empty text, and a null message becomes
                // empty text. For example, code 1001 with a null message is sent as 1001 with "".
                val closeReason = frame.reason?.let {
                    CloseReason(
                        it.code,
                        it.message ?: ""
                    )
                } ?: CloseReason(CloseReason.Codes.NORMAL, "")
                Frame.Close(closeReason)
            }
        }
    }
}
