/*
 * Abstracts connecting: webSocket runs a suspending block on a session opened for a URL, and close
 * releases the client.
 */
package com.dortevex.soundcore.spplink.service.websocket

import java.io.IOException

interface KtorWebSocketClient {
    suspend fun webSocket(url: String, block: suspend KtorWebSocketSession.() -> Unit)
    @Throws(IOException::class)
    fun close()
}
