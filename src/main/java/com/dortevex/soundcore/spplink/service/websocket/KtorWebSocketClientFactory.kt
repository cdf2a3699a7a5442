/*
 * Builds a Ktor HttpClient on the OkHttp engine with the WebSockets and Logging plugins, then
 * wraps it in KtorWebSocketClientV2_3_13 so callers see only the KtorWebSocketClient interface.
 * Each call builds a new HttpClient, so each returned client owns its own engine until close is
 * called.
 */
package com.dortevex.soundcore.spplink.service.websocket

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets

object KtorWebSocketClientFactory {

    fun createWebSocketClient(allowSelfSigned: Boolean = false): KtorWebSocketClient {


        val httpClient = HttpClient(OkHttp) {
            install(WebSockets) {
                // 设置ping间隔，这里设置一个很大的值，相当于禁用ping机制
                pingInterval = Long.MAX_VALUE
            }

            install(Logging) {
                // LogLevel.ALL also logs headers and bodies, and each line goes to CommonLogUtil.i
                // under the tag "OkHttp" with an epoch-millisecond prefix.
                level = LogLevel.ALL
                logger = object : Logger {
                    override fun log(message: String) {
                        CommonLogUtil.i("OkHttp", "[${System.currentTimeMillis()}] $message")
                    }
                }
            }

            // 配置 OkHttp 引擎
            engine {
                // Engine setup is delegated, and allowSelfSigned is passed through unchanged.
                KtorWebSocketEngineFactory.configureEngineBlock(this, allowSelfSigned)
            }
        }
        return KtorWebSocketClientV2_3_13(httpClient)
    }
}
