package com.dortevex.soundcore.spplink.service.auth

/**
 * 认证 HTTP 客户端接口
 */
interface AuthHttpClient {

    /**
     * 检测与云端的网络连通性
     * @param baseUrl 服务器基础 URL
     * @return true=网络正常, false=网络不通
     */
    suspend fun checkConnectivity(baseUrl: String): Boolean

    /**
     * 发送认证请求
     * @param baseUrl 服务器基础 URL
     * @param endpoint 认证端点
     * @param userId 用户 ID
     * @param deviceId 设备 ID
     * @param token 认证令牌
     * @param productCode 产品代码
     * @param sdkVersion SDK 版本
     * @param listener 认证结果回调
     */
    fun authenticate(
        baseUrl: String,
        endpoint: String,
        userId: String,
        deviceId: String,
        token: String,
        productCode: String,
        sdkVersion: String,
        listener: OnAuthResultListener
    )

    /**
     * 关闭 HTTP 客户端并释放资源
     */
    fun close()
}
