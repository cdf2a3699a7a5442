/*
 * Sends a token-validation request to a remote server, turns the reply into an AuthResult for a
 * listener, and offers a reachability probe against the same base URL. On Android, when the
 * platform helper is non-null, both operations are handed to it with the same inputs and the Ktor
 * path below is skipped. Otherwise authenticate builds a JSON body from token, device id and user
 * id, posts it with product-code and SDK-version headers on a background coroutine, and maps the
 * HTTP status and the body's numeric code to a result. checkConnectivity suspends its caller and
 * reports true for any response that arrives within five seconds. The Ktor client is created once
 * per instance and released by close.
 */
package com.dortevex.soundcore.spplink.service.auth

import com.dortevex.soundcore.spplink.platform
import com.dortevex.soundcore.spplink.service.auth.model.AuthRequest
import com.dortevex.soundcore.spplink.service.auth.model.AuthResponse
import com.dortevex.soundcore.spplink.service.http.KtorHttpClient
import com.dortevex.soundcore.spplink.service.http.KtorHttpClientFactory
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CoroutineExceptionHandlerHelper
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 远程认证服务
 */
class AuthRemoteService(
    private val baseUrl: String = "https://speaker-auth.example"
) {

    /**
     * The endpoint is joined to baseUrl by plain string concatenation, so a base of host gives
     * host/v1/third_party_sdk/validate_token, and a base ending in a slash would produce a double
     * slash.
     */
    companion object {
        private const val TAG = "AuthRemoteService"
        private const val AUTH_ENDPOINT = "/v1/third_party_sdk/validate_token"
    }

    /**
     * Created when the instance is constructed, even when the Android helper ends up serving every
     * call; authenticate and checkConnectivity share it, and close releases it.
     */
    private val httpClient: KtorHttpClient = KtorHttpClientFactory.createHttpClientForAuth()

    // Android平台使用OkHttp实现
    private val androidHttpClient = getAndroidAuthHttpClient()

    /**
     * 发起认证请求
     *
     * @param userId 用户ID
     * @param deviceId 设备ID
     * @param token 认证令牌
     * @param productCode 产品代码
     * @param sdkVersion sdk版本
     * @param listener 结果监听器
     *
     * <p>Flow</p>:
     * ```
     * authenticate -> post JSON -> parse response -> callback onAuthResult
     * ```
     */
    fun authenticate(
        userId: String,
        deviceId: String,
        token: String,
        productCode: String,
        sdkVersion: String,
        listener: OnAuthResultListener
    ) {
        // Android平台使用OkHttp实现
        if (platform() == "Android" && androidHttpClient != null) {
            // The helper gets baseUrl and the endpoint separately and reports to the same
            // listener; the return keeps the Ktor request below from also being sent.
            CommonLogUtil.i(TAG, "Using Android OkHttp implementation")
            androidHttpClient.authenticate(baseUrl, AUTH_ENDPOINT, userId, deviceId, token, productCode, sdkVersion, listener)
            return
        }

        // iOS 和其他平台使用ktor实现
        CommonLogUtil.i(TAG, "Using Ktor HTTP abstraction layer (iOS)")

        CommonLogUtil.i(TAG, "========== Starting Authentication ==========")
        CommonLogUtil.d(TAG, "userId: $userId")
        CommonLogUtil.d(TAG, "deviceId: $deviceId")
        // Only the token is masked; the ids, product code and SDK version are logged in clear at
        // debug level.
        CommonLogUtil.d(TAG, "token: ***")
        CommonLogUtil.d(TAG, "productCode: $productCode")
        CommonLogUtil.d(TAG, "sdkVersion: $sdkVersion")
        CommonLogUtil.d(TAG, "Request URL: $baseUrl$AUTH_ENDPOINT")

        // The body carries only token, device id and user id, under snake_case keys; product code
        // and SDK version travel as headers instead.
        val authRequest = AuthRequest(token, deviceId, userId)
        val json = buildJsonObject {
            put("token", authRequest.token)
            put("device_id", authRequest.deviceId)
            put("user_id", authRequest.userId)
        }

        // Serialised once here, so the coroutine below captures a finished string rather than
        // building the body itself.
        val requestJsonString = json.toString()
        CommonLogUtil.i(TAG, "========== Starting Authentication ==========")
        CommonLogUtil.i(TAG, "========== Request Headers ==========")
        CommonLogUtil.d(TAG, "request URL: $baseUrl${AUTH_ENDPOINT}")
        CommonLogUtil.d(TAG, "Content-Type: application/json")
        CommonLogUtil.d(TAG, "X-Product-Code: $productCode")
        CommonLogUtil.d(TAG, "X-Soundcore-SDK-Version: $sdkVersion")

        CommonLogUtil.i(TAG, "========== Request Body ==========")
        CommonLogUtil.d(TAG, "token: ***")
        CommonLogUtil.d(TAG, "device_id: ${authRequest.deviceId}")
        CommonLogUtil.d(TAG, "user_id: ${authRequest.userId}")

        // A new scope is made on every call, so authenticate returns at once and the listener is
        // invoked later on a Default dispatcher thread, not on the caller's thread; the
        // SupervisorJob keeps one failed request from affecting other children of that scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)
        scope.launch {
            try {
                // The result is treated as nullable below; a null response skips both status
                // branches and lands in the final else, where its error code becomes 0.
                val response = httpClient.post("$baseUrl$AUTH_ENDPOINT") {
                    contentType(ContentType.Application.Json)
                    header("X-Product-Code", productCode)
                    header("X-Soundcore-SDK-Version", sdkVersion)
                    setBody(requestJsonString)
                }

                CommonLogUtil.i(TAG, "========== Response Result ==========")
                CommonLogUtil.i(TAG, "HTTP Status Code: ${response?.status}")

                // Only status 200 reads the body, so another success status such as 201 is
                // reported through the generic failure branch with code 201.
                if (response?.status == HttpStatusCode.OK) {
                    val responseBodyText = response.readBodyText()
                    CommonLogUtil.d(TAG, "========== response_body_text $responseBodyText ==========")

                    // A body that is not a JSON object, a non-integer code, or a missing field
                    // throws here and is reported by the catch with code -1; for example a body
                    // holding only a code of 0 yields the message "Missing field: message".
                    val jsonObject = kotlinx.serialization.json.Json.parseToJsonElement(responseBodyText).jsonObject
                    val authResponse = AuthResponse(
                        code = jsonObject["code"]?.jsonPrimitive?.int
                            ?: throw IllegalArgumentException("Missing field: code"),
                        message = jsonObject["message"]?.jsonPrimitive?.content
                            ?: throw IllegalArgumentException("Missing field: message")
                    )

                    CommonLogUtil.i(TAG, "Response Code: ${authResponse.code}")
                    CommonLogUtil.i(TAG, "Response Message: ${authResponse.message}")

                    // Codes 0 and 1 are the only ones reported as plain success, with no error
                    // attached.
                    when (authResponse.code) {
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
                        // Codes 8000, 8001 and 8002 produce the same failed result and differ only
                        // in the prefix put before the server's message.
                        8000 -> {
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
                        8002 -> {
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
                        // Expiry is reported as success with tokenExpired set, so the caller
                        // can proceed and refresh the token afterwards.
                        8003 -> {
                            // The error is still attached alongside success = true, so a caller
                            // that checks only success will continue and must read tokenExpired to
                            // notice expiry.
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
                        else -> {
                            // Any code outside the cases above, for example 2 or 9000, fails with
                            // the server's message passed through without a prefix.
                            CommonLogUtil.e(TAG, "Unknown error code ${authResponse.code}: ${authResponse.message}")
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
                } else if (response?.status?.value == 503) {
                    // 503 is read as rate limiting and always reported with the fixed code 503 and
                    // a fixed message, whatever the body says.
                    CommonLogUtil.e(TAG, "Request rate limit exceeded (too frequent)")
                    listener.onAuthResult(
                        AuthResult(
                            success = false,
                            isOnline = true,
                            tokenExpired = false,
                            error = AuthError(503, "Request rate limit exceeded, please try again later")
                        )
                    )
                } else {
                    // For other statuses the error code is the HTTP status number, so a 404 reply
                    // gives AuthError(404, ...).
                    CommonLogUtil.e(TAG, "HTTPS request failed: ${response?.status}")
                    listener.onAuthResult(
                        AuthResult(
                            success = false,
                            isOnline = true,
                            tokenExpired = false,
                            error = AuthError(response?.status?.value ?: 0, "HTTPS request failed: ${response?.status}")
                        )
                    )
                }
            } catch (e: Exception) {
                // -1 marks failures that carry no HTTP or server code, such as network errors and
                // parse errors; a null exception message becomes "Unknown error".
                CommonLogUtil.e(TAG, "Request exception: ${e.message}")
                listener.onAuthResult(
                    AuthResult(
                        success = false,
                        isOnline = true,
                        tokenExpired = false,
                        error = AuthError(-1, e.message ?: "Unknown error")
                    )
                )
            }
        }
    }

    /**
     * 检测网络连接
     *
     * 向指定URL发送请求：
     * - 任何响应：返回 true
     * - 超时或失败：返回 false
     *
     * @return 网络是否可用
     */
    suspend fun checkConnectivity(): Boolean {
        // Android平台使用OkHttp实现
        if (platform() == "Android" && androidHttpClient != null) {
            CommonLogUtil.i(TAG, "Using Android OkHttp implementation for connectivity check")
            return androidHttpClient.checkConnectivity(baseUrl)
        }

        // iOS 和其他平台使用ktor实现
        CommonLogUtil.i(TAG, "Using Ktor HTTP abstraction layer for connectivity check (iOS)")

        // Both failure kinds map to false, and the two catch branches differ only in what they
        // log.
        return try {
            CommonLogUtil.i(TAG, "checkConnectivity() called, baseUrl: $baseUrl")
            // The 5000 ms limit covers the whole post, including connection setup and waiting for
            // the response.
            withTimeout(5000) {
                try {
                    CommonLogUtil.i(TAG, "Network detection start, baseUrl: $baseUrl")
                    CommonLogUtil.i(TAG, "Calling httpClient.post()")
                    // The probe posts to baseUrl itself rather than to the auth endpoint, with no
                    // headers or body, and any status, even 404 or 503, counts as reachable.
                    val response = httpClient.post(baseUrl) {
                        CommonLogUtil.d(TAG, "Inside post block (empty block)")
                    }
                    CommonLogUtil.i(TAG, "post() returned, checking response")
                    // 收到任何响应（包括错误状态码）都认为网络可用
                    CommonLogUtil.i(TAG, "Network detection result: true (status=${response?.status})")
                    true
                } catch (e: Exception) {
                    CommonLogUtil.e(TAG, "Error in checkConnectivity try block: ${e.message}, type: ${e::class.simpleName}")
                    // A cancellation caused by the timeout also passes through this catch and is
                    // rethrown, so the outer handlers can still tell a timeout apart from other
                    // errors.
                    throw e // 重新抛出让外层处理
                } finally {
                    CommonLogUtil.d(TAG, "Cleaning up response object")
                }
            }
        } catch (e: TimeoutCancellationException) {
            CommonLogUtil.e(TAG, "Network detection timeout after 5 seconds")
            false
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Network detection failed: ${e.message}, exception type: ${e::class.simpleName}")
            false
        }
    }

    /**
     * Only the Ktor client is closed here; androidHttpClient is left untouched.
     */
    @Throws(IOException::class)
    fun close() {
        httpClient.close()
    }
}
