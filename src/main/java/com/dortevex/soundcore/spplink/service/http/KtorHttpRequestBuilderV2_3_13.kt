package com.dortevex.soundcore.spplink.service.http

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.contentType

/**
 * V2_3_13 wrapper for Ktor request builder implementation
 */
@OptIn(io.ktor.util.InternalAPI::class)
class KtorHttpRequestBuilderV2_3_13(private val builder: HttpRequestBuilder) : KtorHttpRequestBuilder {
    
    companion object {
        private const val TAG = "KtorHttpRequestBuilderV2_3_13"
    }
    
    // Store content type separately until setBody is called
    private var pendingContentType: ContentType? = null

    /**
     * If contentType() was not called first, the body is sent as JSON.
     */
    override fun setBody(body: String) {
        CommonLogUtil.d(TAG, "setBody() called, body length: ${body.length}")
        // Use the pending content type or default to Json
        val contentType = pendingContentType ?: ContentType.Application.Json
        builder.contentType(contentType)
        // Use TextContent that includes the correct content type
        builder.body = TextContent(body, contentType)
        // The body is already outgoing content, so bodyType is cleared.
        builder.bodyType = null
        // Resetting here means a content type applies to only one setBody call.
        pendingContentType = null
    }

    override fun header(name: String, value: String) {
        CommonLogUtil.d(TAG, "header() called: $name")
        // Content-Type is not set as a header; setBody applies it from contentType()
        if (name.equals("Content-Type", ignoreCase = true)) {
            return
        }
        builder.header(name, value)
    }

    override fun contentType(type: ContentType) {
        CommonLogUtil.d(TAG, "contentType() called: $type")
        pendingContentType = type
    }
}
