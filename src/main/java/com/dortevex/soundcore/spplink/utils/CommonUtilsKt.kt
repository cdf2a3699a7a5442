/*
 * Formats MAC addresses for logs: "null" for null or empty input, plain text when SDKConfig
 * reports debug mode, otherwise "MAC#" plus the string's hashCode.
 */
package com.dortevex.soundcore.spplink.utils

import com.dortevex.soundcore.spplink.service.auth.SDKConfig

/**
 * 统一的MAC地址日志序列化函数
 *
 * 调试模式: 返回明文MAC地址
 * 非调试模式: 返回哈希值 "MAC#hashCode"
 */
fun String?.toLogSafeMac(): String {
    val mac = this
    return if (mac.isNullOrEmpty()) {
        "null"
    } else if (SDKConfig.isDebugMode()) {
        mac
    } else {
        "MAC#${mac.hashCode()}"
    }
}

/**
 * The extension already compiles to a static method taking one String, so this function needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("toLogSafeMacOf")
fun toLogSafeMac(mac: String?): String = mac.toLogSafeMac()
