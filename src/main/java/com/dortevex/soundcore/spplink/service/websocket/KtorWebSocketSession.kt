package com.dortevex.soundcore.spplink.service.websocket

import kotlinx.coroutines.CoroutineScope

/**
 * WebSocket 会话接口
 */
interface KtorWebSocketSession {
    /**
     * 发送 WebSocket 消息帧
     * @param frame 要发送的消息帧
     */
    suspend fun send(frame: KtorWebSocketFrame)

    /**
     * 关闭 WebSocket 连接
     * @param reason 关闭原因
     */
    suspend fun close(reason: KtorWebSocketCloseReason)

    /**
     * 检查 WebSocket 会话是否处于活动状态
     * @return 如果会话正在进行中返回 true，否则返回 false
     */
    val isActive: Boolean

    /**
     * 设置消息帧回调函数
     * @param callback 接收到消息帧时调用的回调函数
     */
    fun setFrameCallback(receiveScope: CoroutineScope,receiveDispatchScope: CoroutineScope?,callback: suspend (KtorWebSocketFrame) -> Unit)
}
