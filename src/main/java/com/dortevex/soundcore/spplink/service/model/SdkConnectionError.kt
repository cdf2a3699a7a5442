/*
 * Lists the connection error codes the SDK reports, each pairing a negative integer with a default
 * English message. It also offers a lookup from a code back to its entry.
 */
package com.dortevex.soundcore.spplink.service.model

/**
 * 连接失败错误码定义
 */
enum class SdkConnectionError(
    val code: Int,
    val defaultMessage: String
) {
    /**
     * SDK未认证
     */
    CONNECT_NOT_AUTH(-100, "SDK is not authenticated yet"),

    /**
     * 设备未发现
     */
    CONNECT_NOT_FOUND(-101, "Device not found"),

    /**
     * 连接失败
     */
    CONNECT_BROKEN(-102, "Connection failed"),

    /**
     * 蓝牙适配器不可用
     */
    BLUETOOTH_ADAPTER_UNAVAILABLE(-201, "Bluetooth adapter is unavailable"),

    /**
     * 蓝牙适配器未启用
     */
    BLUETOOTH_ADAPTER_DISABLED(-202, "Bluetooth adapter is disabled"),

    /**
     * BLE连接中止
     */
    BLE_CONNECTION_ABORTED(-200, "BLE connection aborted"),

    /**
     * BLE连接中
     */
    BLE_ALREADY_CONNECTING(-203, "BLE already connecting"),

    /**
     * 蓝牙连接权限未授予
     */
    BLUETOOTH_PERMISSION_NO_GRANTED(-204, "BLUETOOTH_CONNECT permission not granted");

    companion object {
        /**
         * 根据错误码获取枚举
         */
        fun fromCode(code: Int): SdkConnectionError? {
            // Scans the entries in declaration order and returns the one whose code matches. For
            // example, -202 gives BLUETOOTH_ADAPTER_DISABLED, while an unlisted code such as 0
            // gives null.
            return values().find { it.code == code }
        }
    }
}
