/*
 * Runs authentication in two phases and can report to the listener twice for each initAuth call.
 * First it checks the offline license and reports that result. Then it checks network reachability
 * through the remote service. If the network is up, it runs online token authentication and
 * reports again, with the license fields from the first phase merged in; otherwise it repeats the
 * offline result. The shared remote and customServerUrl fields tie the public methods together:
 * initAuth builds remote lazily, updateServerUrl replaces it, and release closes and clears both.
 */
package com.dortevex.soundcore.spplink.service.auth

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CoroutineExceptionHandlerHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 认证服务管理类
 *
 * 提供SDK认证服务的单例管理
 *
 */
object AuthService {

    private const val TAG = "AuthService"

    // 远程认证服务实例
    private var remote: AuthRemoteService? = null

    // 自定义认证服务器地址（可选，如果调用了 updateServerUrl）
    private var customServerUrl: String? = null

    /**
     * 仅使用离线License进行认证
     *
     * @param licenseValid License是否有效
     * @param licenseExpired License是否过期
     * @param licenseExpTime License过期时间
     * @param listener 认证结果监听器
     */
    private fun authenticateOfflineWithLicenseInfo(
        licenseValid: Boolean,
        licenseExpired: Boolean,
        licenseExpTime: Long,
        listener: OnAuthResultListener?
    ) {
        // Success needs both a valid license and no expiry; for example, valid=true with
        // expired=true falls into the failure branch.
        when {
            licenseValid && !licenseExpired -> {
                CommonLogUtil.i(
                    TAG,
                    "Offline License valid, authentication successful"
                )
                listener?.onAuthResult(
                    AuthResult(
                        success = true,
                        isOnline = false,
                        licenseValid = licenseValid,
                        licenseExpireTime = licenseExpTime
                    )
                )
            }

            else -> {
                CommonLogUtil.e(
                    TAG,
                    "Offline License invalid or expired, authentication failed"
                )
                // The license-expired flag is reported through tokenExpired, and the error code
                // 1002 covers both the invalid and the expired case.
                listener?.onAuthResult(
                    AuthResult(
                        success = false,
                        isOnline = false,
                        licenseValid = licenseValid,
                        licenseExpireTime = licenseExpTime,
                        tokenExpired = licenseExpired,
                        error = AuthError(
                            1002,
                            "Offline License invalid or expired"
                        )
                    )
                )
            }
        }
    }
    /**
     * 使用在线Token进行认证
     */
    private fun authenticateOnline(
        userId: String,
        deviceId: String,
        token: String,
        productCode: String,
        sdkVersion: String,
        listener: OnAuthResultListener
    ) {
        // Copying the mutable field to a local val allows the null check to smart-cast, and pins
        // this call to one instance even if remote is reassigned meanwhile.
        val service = remote
        if (service == null) {
            CommonLogUtil.e(TAG, "Remote service not initialized")
            // Although no request was made, the failure is marked isOnline=true with code 9999, so
            // callers can tell it apart from the offline 1002 failure.
            listener.onAuthResult(
                AuthResult(
                    success = false,
                    isOnline = true,
                    licenseValid = false,
                    tokenExpired = false,
                    error = AuthError(
                        9999,
                        "Remote service not initialized"
                    )
                )
            )
            return
        }

        // The listener gets whatever the remote service reports; this method adds no license data
        // of its own.
        service.authenticate(userId, deviceId, token, productCode, sdkVersion, listener)
    }

    /**
     * 检查网络连通性
     *
     * @param callback 网络可用性回调
     */
    private fun checkNetworkConnectivity(callback: (Boolean) -> Unit) {
        // As in authenticateOnline, a missing remote reports false synchronously on the caller's
        // thread, with no coroutine.
        val service = remote
        if (service == null) {
            CommonLogUtil.e(TAG, "Remote service not initialized, network detection failed")
            callback(false)
            return
        }

        // A new scope is created on each call, and the callback runs on a Dispatchers.Default
        // thread, so initAuth's second result arrives off the calling thread. If checkConnectivity
        // throws, the exception handler receives it and the callback never runs, so no second
        // result is delivered.
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandlerHelper.coroutineExceptionHandler).launch {
            val isConnected = service.checkConnectivity()
            callback(isConnected)
        }
    }

    /**
     * 获取服务器地址
     *
     * 优先使用自定义地址，如果没有则使用配置中的默认地址
     */
    private fun getServerUrl(): String {
        // customServerUrl is set only by updateServerUrl and cleared by release; otherwise the
        // environment-dependent URL from SDKConfig is used.
        return customServerUrl ?: SDKConfig.getAuthServerUrl()
    }

    /**
     * 初始化认证服务
     *
     * 不依赖 context，通过配置管理获取公钥和服务器地址
     * 验证流程：
     * 1. 先执行离线验证，验证完后立马返回一次结果
     * 2. 有网络的情况，使用 token 进行在线验证，验证完后再返回一次（覆盖离线结果）
     * 3. 如果在线验证失败，使用离线验证结果回调
     *
     * @param userId 用户ID
     * @param deviceId 设备ID
     * @param token 用户Token，用于在线认证
     * @param licenseJson License JSON 原始内容
     * @param license_signature License 签名
     * @param sdkVersion SDK 版本号
     * @param productCode 产品代码
     * @param listener 认证结果监听器
     */
    fun initAuth(
        userId: String,
        deviceId: String,
        token: String,
        licenseJson: String,
        license_signature: String,
        sdkVersion: String,
        productCode: String,
        listener: OnAuthResultListener? = null
    ) {

        CommonLogUtil.i(TAG, "========== initAuth ==========")
        CommonLogUtil.d(TAG, "userId: $userId")
        CommonLogUtil.d(TAG, "deviceId: $deviceId")
        CommonLogUtil.d(TAG, "token length: ${token.length}")
        CommonLogUtil.d(TAG, "productCode: $productCode")
        CommonLogUtil.i(TAG, "sdkVersion: $sdkVersion")
        CommonLogUtil.d(TAG, "licenseJson length: ${licenseJson.length}")
        CommonLogUtil.d(TAG, "license_signature length: ${license_signature.length}")

        // The offline manager is re-initialized with the configured public key on every initAuth
        // call, before any license verification.
        val licensePublicKey = SDKConfig.getLicensePublicKey()
        OfflineLicenseManager.initialize(licensePublicKey)
        // The remote service is built only when absent, so later initAuth calls reuse it with the
        // URL chosen at creation time.
        if (remote == null) {
            val serverUrl = getServerUrl()
            remote = AuthRemoteService(serverUrl)
        }
        // These defaults are what a blank licenseJson reports: invalid, not expired, expire time
        // 0, giving an offline failure with code 1002.
        var licenseValid = false
        var licenseExpired = false
        var licenseExpTime = 0L

        if (licenseJson.isNotBlank()) {
            OfflineLicenseManager.verifyLicenseFromFullJson(
                licenseJson,
                license_signature,
                object : OnAuthResultListener {
                    override fun onAuthResult(result: AuthResult) {

                        CommonLogUtil.i(
                            TAG,
                            "License verification result - valid=${result.licenseValid}, expireTime=${result.licenseExpireTime}"
                        )

                        licenseValid = result.licenseValid
                        // Expiry is inferred only from a failed verification carrying code 8003;
                        // for example, success=false with code 8003 gives licenseExpired=true,
                        // while any other failure code leaves it false.
                        licenseExpired =
                            !result.success && result.error?.code == 8003
                        // These captured locals are also read later by the online-phase callback
                        // to fill in the license fields of the second result.
                        licenseExpTime = result.licenseExpireTime

                        CommonLogUtil.i(
                            TAG,
                            "========== First return: offline authentication result (with license info) =========="
                        )
                        // This is the first delivery to the listener, built from the verification
                        // values just stored.
                        authenticateOfflineWithLicenseInfo(
                            licenseValid,
                            licenseExpired,
                            licenseExpTime,
                            listener
                        )
                    }
                })
        } else {
            CommonLogUtil.e(
                TAG,
                "========== First return: License JSON is blank, return offline authentication failed (with license info) =========="
            )
            authenticateOfflineWithLicenseInfo(
                licenseValid,
                licenseExpired,
                licenseExpTime,
                listener
            )
        }
        // The network phase starts whether or not the offline phase succeeded, so a valid online
        // token can still succeed without a license.
        checkNetworkConnectivity { isOnline ->
            if (isOnline) {
                CommonLogUtil.i(
                    TAG,
                    "Network available, using online token authentication"
                )
                authenticateOnline(
                    userId,
                    deviceId,
                    token,
                    productCode,
                    sdkVersion,
                    object : OnAuthResultListener {
                        override fun onAuthResult(result: AuthResult) {
                            CommonLogUtil.i(
                                TAG,
                                "========== Second return: online authentication result (with license info) =========="
                            )

                            if (result.success) {
                                CommonLogUtil.i(
                                    TAG,
                                    "Online authentication successful, return online result to override offline result"
                                )
                                // On online success the remote result's fields are kept and only
                                // the license fields are replaced with the offline values.
                                listener?.onAuthResult(
                                    result.copy(
                                        licenseValid = licenseValid,
                                        licenseExpireTime = licenseExpTime
                                    )
                                )
                            } else {
                                CommonLogUtil.e(
                                    TAG,
                                    "Online authentication failed, return result with license info"
                                )

                                // This is the fallback: if online authentication fails but the
                                // license is valid and unexpired, the result becomes success=true.
                                // The online error and isOnline value stay in the copied result,
                                // so a successful result can still carry an error.
                                val finalSuccess = if (licenseValid && !licenseExpired) {
                                    CommonLogUtil.w(
                                        TAG,
                                        "Online auth failed but license is valid, return success"
                                    )
                                    true
                                } else {
                                    false
                                }


                                listener?.onAuthResult(
                                    result.copy(
                                        success = finalSuccess,
                                        licenseValid = licenseValid,
                                        licenseExpireTime = licenseExpTime
                                    )
                                )
                            }
                        }
                    })
            } else {
                CommonLogUtil.d(
                    TAG,
                    "========== Second return: network unavailable, return offline authentication result (with license info) =========="
                )
                // Without network, the listener receives the same offline result a second time.
                authenticateOfflineWithLicenseInfo(
                    licenseValid,
                    licenseExpired,
                    licenseExpTime,
                    listener
                )
            }
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        CommonLogUtil.i(TAG, "Release auth service resources")
        // After release, the next initAuth rebuilds remote from the SDKConfig URL, because
        // customServerUrl is cleared below.
        remote?.close()
        remote = null
        customServerUrl = null
    }

    /**
     * 设置 SDK 环境
     *
     * @param environment SDK 环境
     */
    fun setEnvironment(environment: SDKEnvironment) {
        // Only the configuration changes here; an existing remote keeps its old URL until release
        // or updateServerUrl replaces it.
        SDKConfig.setEnvironment(environment)
        CommonLogUtil.i(TAG, "Set SDK environment to: ${environment.name}")
    }

    /**
     * 更新自定义认证服务器地址（重新初始化远程服务）
     *
     * @param baseUrl 认证服务器的 base URL
     */
    fun updateServerUrl(baseUrl: String) {
        CommonLogUtil.i(TAG, "Update custom server URL: $baseUrl")
        customServerUrl = baseUrl
        // The old instance is closed before being replaced, so the new base URL takes effect at
        // once instead of waiting for the next initAuth call.
        remote?.close()
        remote = AuthRemoteService(baseUrl)
    }
}
