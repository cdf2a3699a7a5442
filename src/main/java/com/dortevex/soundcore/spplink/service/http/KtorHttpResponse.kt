package com.dortevex.soundcore.spplink.service.http

import io.ktor.http.HttpStatusCode

/**
 * Wrapper interface for the Ktor response
 */
interface KtorHttpResponse {
    /**
     * Gets the HTTP status code
     */
    val status: HttpStatusCode

    /**
     * Reads the response body as text
     * @return The response body as a string
     */
    suspend fun readBodyText(): String
}
