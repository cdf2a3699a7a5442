package com.dortevex.soundcore.spplink.service.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Factory for creating KtorHttpClient instances
 *
 * Creates KtorHttpClientV2_3_13 instances backed by the OkHttp engine
 */
object KtorHttpClientFactory {

    /**
     * Creates an HTTP client with 30 second timeouts
     */
    fun createHttpClient(): KtorHttpClient {
        // Each call builds a new HttpClient. The caller owns it and must call close().
        val client = HttpClient(OkHttp) {
            engine {
                // The preconfigured OkHttpClient supplies the timeouts. Each 30 second limit
                // applies to its own phase: connect, read or write.
                preconfigured = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build()
            }

            // INFO logs request lines and response status, but not headers or bodies.
            install(Logging) {
                level = LogLevel.INFO
            }
        }

        return KtorHttpClientV2_3_13(client)
    }

    /**
     * Creates an HTTP client for authentication API calls
     * - Connect/Read/Write: 5 seconds
     * - Logging: INFO level (request lines and response status)
     */
    fun createHttpClientForAuth(): KtorHttpClient {
        // Auth calls give up after 5 seconds per phase, against 30 for the general client.
        val client = HttpClient(OkHttp) {
            engine {
                preconfigured = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build()
            }

            install(Logging) {
                level = LogLevel.INFO
            }
        }

        return KtorHttpClientV2_3_13(client)
    }
}
