package com.dortevex.soundcore.spplink.service.http

/**
 * Callers configure requests only through KtorHttpRequestBuilder, so no Ktor request type reaches
 * them. The implementation sets the URL and method, and the block adds headers and a body.
 */
interface KtorHttpClient {
    /**
     * Performs HTTP GET request
     * @param url Complete URL to request
     * @param block Builder for request headers
     * @return KtorHttpResponse wrapper
     */
    suspend fun get(
        url: String,
        block: KtorHttpRequestBuilder.() -> Unit
    ): KtorHttpResponse

    /**
     * Performs HTTP POST request
     * @param url Complete URL to request
     * @param block Builder for request headers and body
     * @return KtorHttpResponse wrapper
     */
    suspend fun post(
        url: String,
        block: KtorHttpRequestBuilder.() -> Unit
    ): KtorHttpResponse

    /**
     * Closes the HTTP client and releases resources
     */
    fun close()
}
