package com.dortevex.soundcore.spplink.service.auth.utils

import android.os.SystemClock
import java.util.TimeZone

/**
 * Android平台的时间工具实现
 */
fun getSystemTimeZoneOffsetSeconds(): Int {
    // getOffset includes daylight saving time when it is in effect. For UTC+8 it is 28_800_000 ms,
    // which gives 28_800 s.
    return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000  // 毫秒转秒
}

fun getMonotonicTimeMillis(): Long {
    return SystemClock.elapsedRealtime()  // 自开机以来的毫秒数（单调递增）
}

fun currentTimeMillis(): Long {
    return System.currentTimeMillis()  // 墙钟时间（毫秒）
}
