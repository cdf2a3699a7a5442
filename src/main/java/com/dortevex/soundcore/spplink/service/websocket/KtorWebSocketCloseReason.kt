package com.dortevex.soundcore.spplink.service.websocket

/**
 * WebSocket 关闭原因
 * @property code 关闭代码
 * @property message 关闭原因描述
 */
data class KtorWebSocketCloseReason(
    val code: Short,
    val message: String?
) {
    companion object {
        val NORMAL = KtorWebSocketCloseReason(1000, "Normal closure")
    }
}
