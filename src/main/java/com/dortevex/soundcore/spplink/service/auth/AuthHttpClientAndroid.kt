/*
 * Sends an authentication POST through one OkHttp client per instance and reports the outcome
 * later to a listener. It also offers a suspend reachability check against a base URL.
 * authenticate builds a JSON body and headers, enqueues the call, and turns the transport failure,
 * HTTP status and JSON "code" field into an AuthResult on an OkHttp dispatcher thread.
 * checkConnectivity wraps one enqueued POST in a cancellable coroutine with a 5-second limit. Both
 * methods share the client built at construction, and close shuts down the executor that its
 * enqueued calls run on.
 */
package com.dortevex.soundcore.spplink.service.auth

import com.dortevex.soundcore.spplink.service.auth.model.AuthRequest
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.dortevex.soundcore.spplink.service.auth.model.AuthResponse

/**
 * Android HTTP 认证客户端（使用 OkHttp）
 */
class AuthHttpClientAndroid : AuthHttpClient {

    companion object {
        private const val TAG = "AuthHttpClientAndroid"
    }

    /**
     * Built once per instance and shared by authenticate and checkConnectivity, so their calls
     * compete for the same dispatcher and connection pool.
     */
    private val okHttpClient: OkHttpClient = createOkHttpClient()

    /**
     * Connect, read and write each get their own 30-second limit, so a stalled phase ends in
     * onFailure rather than hanging forever.
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns as soon as the call is enqueued. The result arrives later through listener on an
     * OkHttp background thread, not the caller's thread.
     */
    override fun authenticate(
        baseUrl: String,
        endpoint: String,
        userId: String,
        deviceId: String,
        token: String,
        productCode: String,
        sdkVersion: String,
        listener: OnAuthResultListener
    ) {
        CommonLogUtil.i(TAG, "========== Starting Authentication (OkHttp) ==========")
        CommonLogUtil.d(TAG, "userId: $userId")
        CommonLogUtil.d(TAG, "deviceId: $deviceId")
        // The token value is masked here and again in the body log below, while the ids, product
        // code and SDK version are logged as given.
        CommonLogUtil.d(TAG, "token: ***")
        CommonLogUtil.d(TAG, "productCode: $productCode")
        CommonLogUtil.d(TAG, "sdkVersion: $sdkVersion")
        CommonLogUtil.d(TAG, "Request URL: $baseUrl$endpoint")

        // 构建请求体
        val requestBody = AuthRequest(
            token = token,
            deviceId = deviceId,
            userId = userId
        )

        // Keys are written as token, device_id and user_id whatever the AuthRequest property names
        // are. buildJsonObject escapes the string values, so ids containing quotes still give
        // valid JSON.
        val requestBodyJson = buildJsonObject {
            put("token", requestBody.token)
            put("device_id", requestBody.deviceId)
            put("user_id", requestBody.userId)
        }.toString()

        // 打印完整请求信息
        CommonLogUtil.i(TAG, "========== Request Headers ==========")
        CommonLogUtil.d(TAG, "request URL: $baseUrl$endpoint")
        CommonLogUtil.d(TAG, "Content-Type: application/json")
        CommonLogUtil.d(TAG, "X-Product-Code: $productCode")
        CommonLogUtil.d(TAG, "X-Soundcore-SDK-Version: $sdkVersion")
        CommonLogUtil.i(TAG, "========== Request Body ==========")
        CommonLogUtil.d(TAG, "token: ***")
        CommonLogUtil.d(TAG, "device_id: ${requestBody.deviceId}")
        CommonLogUtil.d(TAG, "user_id: ${requestBody.userId}")

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = requestBodyJson.toRequestBody(mediaType)

        // The URL is a plain concatenation of baseUrl and endpoint, so a missing or doubled slash
        // passes through unchanged. Request.Builder.url throws IllegalArgumentException for an
        // unparseable URL, and it does so synchronously inside authenticate, before any listener
        // call.
        val request = Request.Builder()
            .url("$baseUrl$endpoint")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Product-Code", productCode)
            .addHeader("X-Soundcore-SDK-Version", sdkVersion)
            .build()

        // onFailure covers calls that got no HTTP response (DNS, connect, timeout, cancellation),
        // while onResponse receives every status the server returns.
        okHttpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                CommonLogUtil.e(TAG, "Request exception: ${e.message}")
                // Even with no response, the result is reported with isOnline = true and code -1,
                // carrying the exception message.
                listener.onAuthResult(
                    AuthResult(
                        success = false,
                        isOnline = true,
                        tokenExpired = false,
                        error = AuthError(-1, e.message ?: "Unknown error")
                    )
                )
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try {
                    CommonLogUtil.i(TAG, "========== Response Result ==========")
                    val responseCode = response.code
                    CommonLogUtil.i(TAG, "HTTP Status Code: $responseCode")

                    // Only exactly 200 is parsed. Other 2xx codes such as 204 fall into the
                    // non-200 branch and are reported as "HTTPS request failed: 204".
                    if (response.isSuccessful && responseCode == 200) {
                        // A missing body becomes an empty string, which parseToJsonElement
                        // rejects. A body that is valid JSON but not an object fails at
                        // .jsonObject, and both cases end in the catch block with code -1.
                        val responseBody = response.body?.string() ?: ""
                        val json = Json.parseToJsonElement(responseBody).jsonObject

                        // code must parse as an Int and message must be present. Otherwise this
                        // throws, and the catch block reports code -1 with, for example, "Missing
                        // field: code".
                        val authResponse = AuthResponse(
                            code = json["code"]?.jsonPrimitive?.int ?: throw IllegalArgumentException("Missing field: code"),
                            message = json["message"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("Missing field: message")
                        )

                        CommonLogUtil.i(TAG, "Response Code: ${authResponse.code}")
                        CommonLogUtil.i(TAG, "Response Message: ${authResponse.message}")

                        // code=0 或 code=1 表示认证通过
                        when (authResponse.code) {
                            // Both 0 and 1 count as a passed authentication, and no error is
                            // attached.
                            0, 1 -> {
                                CommonLogUtil.i(TAG, "Online authentication successful")
                                listener.onAuthResult(
                                    AuthResult(
                                        success = true,
                                        isOnline = true,
                                        tokenExpired = false
                                    )
                                )
                            }
                            8002 -> {
                                // 8002: Authentication failed
                                CommonLogUtil.e(TAG, "Authentication failed: ${authResponse.message}")
                                listener.onAuthResult(
                                    AuthResult(
                                        success = false,
                                        isOnline = true,
                                        tokenExpired = false,
                                        error = AuthError(authResponse.code, "Authentication failed: ${authResponse.message}")
                                    )
                                )
                            }
                            // An expired token still reports success = true, with tokenExpired =
                            // true and an error attached. Callers must check tokenExpired rather
                            // than success alone to tell this apart from codes 0 and 1.
                            8003 -> {
                                // 8003: Token expired
                                CommonLogUtil.e(TAG, "Token expired: ${authResponse.message}")
                                listener.onAuthResult(
                                    AuthResult(
                                        success = true,
                                        isOnline = true,
                                        tokenExpired = true,
                                        error = AuthError(authResponse.code, "Token expired: ${authResponse.message}")
                                    )
                                )
                            }
                            8000 -> {
                                // 8000: Internal service error
                                CommonLogUtil.e(TAG, "Internal error: ${authResponse.message}")
                                listener.onAuthResult(
                                    AuthResult(
                                        success = false,
                                        isOnline = true,
                                        tokenExpired = false,
                                        error = AuthError(authResponse.code, "Internal error: ${authResponse.message}")
                                    )
                                )
                            }
                            8001 -> {
                                // 8001: Parameter error
                                CommonLogUtil.e(TAG, "Parameter error: ${authResponse.message}")
                                listener.onAuthResult(
                                    AuthResult(
                                        success = false,
                                        isOnline = true,
                                        tokenExpired = false,
                                        error = AuthError(authResponse.code, "Parameter error: ${authResponse.message}")
                                    )
                                )
                            }
                            else -> {
                                // 其他未知错误码
                                CommonLogUtil.e(TAG, "Unknown error code ${authResponse.code}: ${authResponse.message}")
                                // Unlisted server codes pass the server message through
                                // unprefixed, whereas the named codes above prepend a label such
                                // as "Parameter error: ".
                                listener.onAuthResult(
                                    AuthResult(
                                        success = false,
                                        isOnline = true,
                                        tokenExpired = false,
                                        error = AuthError(authResponse.code, authResponse.message)
                                    )
                                )
                            }
                        }
                    } else {
                        // 非 200 响应：检查是否是频率限制错误
                        if (responseCode == 503) {
                            // 503 Service Unavailable - 请求过于频繁
                            CommonLogUtil.e(TAG, "Request rate limit exceeded (too frequent)")
                            // 503 is mapped to a fixed message, and the response body is not read.
                            listener.onAuthResult(
                                AuthResult(
                                    success = false,
                                    isOnline = true,
                                    tokenExpired = false,
                                    error = AuthError(503, "Request rate limit exceeded, please try again later")
                                )
                            )
                        } else {
                            // 其他 HTTP 错误
                            CommonLogUtil.e(TAG, "HTTPS request failed: $responseCode")
                            // Any other status becomes the error code itself, for example 401
                            // gives AuthError(401, "HTTPS request failed: 401").
                            listener.onAuthResult(
                                AuthResult(
                                    success = false,
                                    isOnline = true,
                                    tokenExpired = false,
                                    error = AuthError(responseCode, "HTTPS request failed: $responseCode")
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // This also catches exceptions thrown from listener.onAuthResult inside the
                    // try block, in which case the listener receives a second result that is
                    // failing with code -1.
                    CommonLogUtil.e(TAG, "Response parsing exception: ${e.message}")
                    listener.onAuthResult(
                        AuthResult(
                            success = false,
                            isOnline = true,
                            tokenExpired = false,
                            error = AuthError(-1, e.message ?: "Unknown error")
                        )
                    )
                } finally {
                    // The non-200 branches never read the body, so closing it here is what
                    // releases the connection back to the pool. On the 200 path string() has
                    // already consumed it.
                    response.body?.close()
                }
            }
        })
    }

    /**
     * 检测网络连接是否可用
     *
     * @param baseUrl API 基础地址
     * @return true 如果网络可用，false 否则
     */
    override suspend fun checkConnectivity(baseUrl: String): Boolean {
        // Every exception, including the TimeoutCancellationException from the 5-second limit and
        // a cancellation of the calling coroutine, is turned into false instead of propagating.
        return try {
            // 5 秒超时
            kotlinx.coroutines.withTimeout(5000) {
                // Bridges the callback-based call into suspension. The coroutine resumes from
                // whichever callback fires first.
                suspendCancellableCoroutine<Boolean> { continuation ->
                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    // An empty JSON object is posted to baseUrl itself, with no endpoint appended.
                    val body = "{}".toRequestBody(mediaType)

                    val request = Request.Builder()
                        .url(baseUrl)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build()

                    okHttpClient.newCall(request).enqueue(object : okhttp3.Callback {
                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                            CommonLogUtil.e(TAG, "Network detection failed: ${e.message}, exception type: ${e::class.simpleName}")
                            // Only a transport-level failure resumes with false from inside the
                            // callback.
                            continuation.resume(false)
                        }

                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                            try {
                                // 只要能收到任何 HTTP 响应（包括 404、401 等），就表示网络可用
                                // 真正的网络问题是连接失败、超时等情况
                                CommonLogUtil.i(TAG, "Network detection result: true (status=${response.code})")
                                // Any status counts as reachable, for example a 404 or 500 still
                                // gives true.
                                continuation.resume(true)
                            } finally {
                                response.body?.close()
                            }
                        }
                    })

                    // The handler is empty, so after the 5-second timeout the enqueued call is not
                    // cancelled and keeps running under the client's 30-second limits. Its later
                    // resume is ignored by the already-cancelled continuation.
                    continuation.invokeOnCancellation {
                        // 取消时不做任何处理
                    }
                }
            }
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Network detection failed: ${e.message}, exception type: ${e::class.simpleName}")
            false
        }
    }

    /**
     * 释放 OkHttp 资源
     *
     * 关闭调度器的线程池
     */
    override fun close() {
        // ExecutorService.shutdown lets calls already running finish but accepts no new ones. The
        // connection pool is left untouched.
        okHttpClient.dispatcher.executorService.shutdown()
    }

}
