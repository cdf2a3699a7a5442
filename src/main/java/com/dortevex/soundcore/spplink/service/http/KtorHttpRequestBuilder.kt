package com.dortevex.soundcore.spplink.service.http

import io.ktor.http.ContentType

/**
 * Wrapper interface for the Ktor request APIs that are used
 * This abstraction isolates callers from Ktor version changes
 */
interface KtorHttpRequestBuilder {
    /**
     * Sets the body as text, using the content type given to contentType()
     */
    fun setBody(body: String)

    /**
     * Adds a header to the request
     */
    fun header(name: String, value: String)

    /**
     * Sets the content type applied by the next setBody call
     */
    fun contentType(type: ContentType)
}
