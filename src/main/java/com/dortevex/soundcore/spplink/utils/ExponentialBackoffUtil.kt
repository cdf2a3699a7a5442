package com.dortevex.soundcore.spplink.utils

import kotlin.math.pow

/**
 * 指数退避计算工具
 *
 * 用于在连接重试时计算递增的延迟时间
 */
object ExponentialBackoffUtil {
    /**
     * 计算指数退避延迟时间
     *
     * 公式: delay = min(initialDelay * (multiplier ^ attempt), maxDelay)
     *
     * @param attempt 当前尝试次数（可以是0、1、2...）
     * @param initialDelay 初始延迟时间（毫秒）默认500ms
     * @param maxDelay 最大延迟时间（毫秒）默认2000ms
     * @param multiplier 指数倍数，默认2.0（每次翻倍）
     * @return 计算后的延迟时间（毫秒）
     *
     * 示例 (initialDelay=500ms, maxDelay=2000ms, multiplier=2.0):
     * - attempt=0: 500ms
     * - attempt=1: 1000ms
     * - attempt=2: 2000ms (达到上限)
     * - attempt>=3: 2000ms
     */
    fun calculateDelay(
        attempt: Int,
        initialDelay: Long = 500L,
        maxDelay: Long = 2000L,
        multiplier: Double = 2.0
    ): Long {
        // 计算: initialDelay * (multiplier ^ attempt)
        val calculated = (initialDelay * multiplier.pow(attempt.toDouble())).toLong()
        // 返回计算值与最大值中的较小值
        return minOf(calculated, maxDelay)
    }
}
