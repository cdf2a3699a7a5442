/*
 * Wraps a Ktor client WebSocket session behind the KtorWebSocketSession interface, using
 * KtorWebSocketFrameAdapter to convert frames in both directions. Outgoing frames go straight to
 * the session. Calling setFrameCallback starts a receive loop in the caller's scope that converts
 * each incoming frame and hands it to the callback. Close cancels that loop, then sends a close
 * frame.
 */
package com.dortevex.soundcore.spplink.service.websocket

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Ktor WebSocket会话2.3.13版本实现
 */
class KtorWebSocketSessionV2_3_13(
    private val session: DefaultClientWebSocketSession
) : KtorWebSocketSession {

    companion object {
        private const val TAG = "KtorWebSocketSessionV2_3_13"
    }

    /**
     * Read again for every frame, so the callback stored here is the one each later frame reaches.
     */
    private var frameCallback: (suspend (KtorWebSocketFrame) -> Unit)? = null
    private var receiveJob: Job? = null
    private var receiveScope: CoroutineScope? = null

    override suspend fun send(frame: KtorWebSocketFrame) {
        val ktorFrame = KtorWebSocketFrameAdapter.adaptToKtor(frame)
        session.send(ktorFrame)
    }

    override fun setFrameCallback(
        receiveScope: CoroutineScope,
        receiveDispatchScope: CoroutineScope?,
        callback: suspend (KtorWebSocketFrame) -> Unit
    ) {
        this.receiveScope = receiveScope
        this.frameCallback = callback
        CommonLogUtil.w(TAG, "start receive wifi msg job, receiveDispatchScope:$receiveDispatchScope")
        // The loop runs until the incoming channel ends, the session stops being active, or the
        // job is cancelled.
        receiveJob = receiveScope.launch {
            try {
                for (ktorFrame in session.incoming) {
                    if (!session.isActive) {
                        CommonLogUtil.w(TAG, "Session is not active, stopping receive loop")
                        break
                    }
                    
                    // A failure in conversion or in an inline callback is only logged, and the
                    // loop goes on to the next frame.
                    try {
                        // 将Ktor帧转换为统一接口
                        val unifiedFrame = KtorWebSocketFrameAdapter.adaptFromKtor(ktorFrame)
                        // 有分发作用域时在单独的协程中处理消息，否则直接在接收循环中处理
                        if (receiveDispatchScope == null) {
                            frameCallback?.invoke(unifiedFrame)
                        } else {
                            // Each frame gets its own coroutine, so frames may be handled
                            // concurrently and finish out of order, and their errors skip the
                            // catch below.
                            receiveDispatchScope.launch {
                                frameCallback?.invoke(unifiedFrame)
                            }
                        }
                    } catch (e: Exception) {
                        CommonLogUtil.e(TAG, "Error adapting frame: ${e.message}")
                    }
                }
            } catch (e: CancellationException) {
                CommonLogUtil.i(TAG, "Receive coroutine cancelled: ${e.message}")
                // Rethrown so the cancellation still reaches the coroutine machinery.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as the channel closing with an error, ends the loop
                // after logging.
                CommonLogUtil.e(TAG, "Error in receive loop: ${e.message}")
            }
        }
    }

    override val isActive get() = session.isActive

    override suspend fun close(reason: KtorWebSocketCloseReason) {
        // The loop is cancelled before the close frame is sent, and the cancel call does not wait
        // for the loop to finish.
        receiveJob?.cancel()
        receiveJob = null
        // A null message is sent as an empty string.
        val ktorReason = CloseReason(reason.code, reason.message ?: "")
        session.close(ktorReason)
    }
}
