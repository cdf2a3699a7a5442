/*
 * Exposes a Ktor HttpResponse through the KtorHttpResponse interface, passing status and body
 * reads straight through to it.
 */
package com.dortevex.soundcore.spplink.service.http

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

/**
 * V2_3_13 wrapper for Ktor HttpResponse implementation
 */
class KtorHttpResponseV2_3_13(private val response: HttpResponse) : KtorHttpResponse {
    
    override val status: HttpStatusCode
        get() = response.status

    override suspend fun readBodyText(): String {
        // Decodes the body using the response's charset.
        return response.bodyAsText()
    }
}
