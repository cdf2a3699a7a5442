package com.dortevex.soundcore.spplink.utils

import java.util.TimeZone

fun String.hexToByte(): Byte {
    if (length != 2) {
        throw IllegalArgumentException("十六进制字符串必须是2个字符")
    }
    // Exactly two hex digits are required. "FF" parses to 255, and toByte wraps it to -1. Non-hex
    // input throws NumberFormatException.
    return this.toInt(16).toByte()
}

fun Byte.toHexString(): String {
    val hexChars = "0123456789ABCDEF"
    val highBits = (toInt() and 0xF0) ushr 4
    val lowBits = toInt() and 0x0F
    return "${hexChars[highBits]}${hexChars[lowBits]}"
}

/**
 * 获取系统时区偏移量（秒）
 * @return 时区偏移量，例如北京时间返回 28800（UTC+8 = 8*3600秒）
 */
fun CommonUtils.Companion.getSystemTimeZoneOffsetSeconds(): Int {
    val timeZone = TimeZone.getDefault()
    val offsetMillis = timeZone.getOffset(System.currentTimeMillis())  // 获取当前时区的偏移量（毫秒）
    // getOffset includes daylight saving time when it is in effect.
    return offsetMillis / 1000  // 转换为秒
}
