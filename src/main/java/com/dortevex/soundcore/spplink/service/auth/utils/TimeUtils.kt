package com.dortevex.soundcore.spplink.service.auth.utils

import com.dortevex.soundcore.spplink.utils.CommonLogUtil

/**
 * 时间相关工具类
 * 使用单调时钟，避免系统时间跳变的影响
 * Android平台使用monotonic time确保时间单调递增，不受系统时间调整影响
 */
object TimeUtils {

    private const val TAG = "TimeUtils"

    /**
     * 获取安全的时间戳（Long类型）
     * Android: 使用monotonic time(SystemClock.elapsedRealtime()单调时间)
     * @return monotonic time in seconds (防时间跳变)
     */
    fun getSecureTimeSeconds(): Long {
        val monotonicTime = getMonotonicTimeMillis()
        // Integer division truncates toward zero, so 12_345 ms since boot gives 12 s. Values
        // compare only within one boot.
        val secureTime = monotonicTime / 1000
        CommonLogUtil.d(TAG, "[Android] Using monotonic time: $secureTime s")
        return secureTime
    }
}
