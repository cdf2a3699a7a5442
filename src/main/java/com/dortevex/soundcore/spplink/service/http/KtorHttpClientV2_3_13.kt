/*
 * Adapts a Ktor HttpClient to the KtorHttpClient interface. Each call builds an HttpRequestBuilder
 * holding the URL and runs the caller's block against a KtorHttpRequestBuilderV2_3_13 wrapper of
 * it. It then sets the method, executes the request on the shared client through an HttpStatement,
 * and wraps the result in KtorHttpResponseV2_3_13. post() also logs each stage, and logs then
 * rethrows any exception.
 */
package com.dortevex.soundcore.spplink.service.http

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * V2_3_13 wrapper for Ktor 2.3.13 implementation
 */
class KtorHttpClientV2_3_13(private val client: HttpClient) : KtorHttpClient {

    companion object {
        private const val TAG = "KtorHttpClientV2_3_13"
    }

    override fun close() {
        // Closes the single client that every get() and post() on this instance share.
        client.close()
    }

    override suspend fun get(
        url: String,
        block: KtorHttpRequestBuilder.() -> Unit
    ): KtorHttpResponse {
        val requestBuilder = HttpRequestBuilder().apply {
            url(url)
        }

        // Apply the wrapper block
        val wrapper = KtorHttpRequestBuilderV2_3_13(requestBuilder)
        block(wrapper)

        // Execute GET request using HttpStatement
        requestBuilder.method = HttpMethod.Get
        // The method is assigned only after the caller's block has run, and a fresh builder is
        // made per call, so no request state carries over between calls.
        val statement = HttpStatement(requestBuilder, client)
        // execute() without a handler reads the body into memory before returning, which lets
        // readBodyText() be called later.
        val response = statement.execute()

        return KtorHttpResponseV2_3_13(response)
    }

    override suspend fun post(
        url: String,
        block: KtorHttpRequestBuilder.() -> Unit
    ): KtorHttpResponse {
        CommonLogUtil.i(TAG, "post() called, url: $url")
        try {
            CommonLogUtil.i(TAG, "Starting client.post() call")
            
            val requestBuilder = HttpRequestBuilder().apply {
                url(url)
            }
            
            CommonLogUtil.i(TAG, "Inside post block, creating builder")
            val wrapper = KtorHttpRequestBuilderV2_3_13(requestBuilder)
            
            CommonLogUtil.i(TAG, "Calling block()")
            block(wrapper)
            
            CommonLogUtil.i(TAG, "block() completed")
            
            // Execute the request using HttpStatement
            requestBuilder.method = HttpMethod.Post
            val statement = HttpStatement(requestBuilder, client)
            val response = statement.execute()
            
            CommonLogUtil.i(TAG, "client.post() completed, response status: ${response.status}")
            
            val wrappedResponse = KtorHttpResponseV2_3_13(response)
            
            CommonLogUtil.i(TAG, "Wrapped response created")
            
            return wrappedResponse
        } catch (e: Exception) {
            // CancellationException is an Exception too, so a cancelled request is also logged
            // here as an error before being rethrown unchanged.
            CommonLogUtil.e(TAG, "Error in post(): ${e.message}, type: ${e::class.simpleName}")
            throw e
        }
    }
}
