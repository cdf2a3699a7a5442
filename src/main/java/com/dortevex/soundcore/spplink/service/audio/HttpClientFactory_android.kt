/*
 * Builds a Ktor HttpClient on the OkHttp engine, using a preconfigured OkHttpClient whose connect,
 * read and write timeouts are each 30 seconds.
 */
package com.dortevex.soundcore.spplink.service.audio

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

// Return Ktor HTTP client
fun createHttpClient(): HttpClient {
    return HttpClient(OkHttp) {
        engine {
            preconfigured = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
        }
    }
}
