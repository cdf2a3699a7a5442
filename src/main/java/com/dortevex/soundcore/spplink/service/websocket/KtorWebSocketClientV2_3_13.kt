/*
 * Adapts a Ktor HttpClient to KtorWebSocketClient, wrapping each Ktor session in
 * KtorWebSocketSessionV2_3_13 before the caller's block runs.
 */
package com.dortevex.soundcore.spplink.service.websocket

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket

/**
 * Ktor WebSocket 客户端
 */
class KtorWebSocketClientV2_3_13(private val client: HttpClient) : KtorWebSocketClient {


    override fun close() {
        client.close()
    }

     override suspend fun webSocket(url: String, block: suspend KtorWebSocketSession.() -> Unit) {
        client.webSocket(url) {
            block.invoke(KtorWebSocketSessionV2_3_13(this))
        }

    }
}
