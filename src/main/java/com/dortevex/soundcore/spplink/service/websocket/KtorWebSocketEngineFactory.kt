package com.dortevex.soundcore.spplink.service.websocket

import android.net.Network
import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.OkHttpClient
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * 为 WebSocket 的 OkHttp 引擎绑定 WiFi Network（只绑定 OkHttpClient，不绑定整个进程）
 */
object KtorWebSocketEngineFactory {

    @Volatile
    private var bindingNetwork: Network? = null

    fun setBindingNetwork(network: Network?) {
        bindingNetwork = network
    }

    /**
     * 设备以自签名证书提供 wss，allowSelfSigned 时信任任意证书和主机名
     */
    fun configureEngineBlock(config: OkHttpConfig, allowSelfSigned: Boolean) {
        val builder = OkHttpClient.Builder()
        bindingNetwork?.let { builder.socketFactory(it.socketFactory) }
        if (allowSelfSigned) {
            val trustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            builder.hostnameVerifier { _, _ -> true }
        }
        config.preconfigured = builder.build()
    }
}
