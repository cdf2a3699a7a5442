package com.dortevex.soundcore.spplink.timeout

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 超时管理器
 * 
 * 特性：
 * - 支持多个超时ID独立管理
 * - 自动取消重复注册
 */
class TimeoutManager {
    
    /**
     * 存储超时Job的Map
     * key: 超时ID
     * value: 协程Job
     */
    private val timeoutJobs = mutableMapOf<String, Job>()
    
    /**
     * 注册超时回调
     * 
     * 如果已存在相同ID的超时，会先取消旧的超时
     * 
     * @param timeoutId 超时标识（用于取消和区分）
     * @param timeoutMs 超时时间（毫秒，默认3000ms）
     * @param coroutineScope 协程作用域
     * @param callback 超时后的回调
     */
    fun registerTimeout(
        timeoutId: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        coroutineScope: CoroutineScope,
        callback: () -> Unit
    ) {
        // 如果已存在，先取消旧的超时
        cancelTimeout(timeoutId)
        
        // 创建新的超时任务
        val job = coroutineScope.launch {
            // A cancelled job throws here during delay and leaves the map alone, so it never
            // removes a newer job registered under the same ID.
            try {
                delay(timeoutMs)
                // 超时触发，先从Map中移除再执行回调
                timeoutJobs.remove(timeoutId)
                // The entry is removed first, so the callback may re-register the same ID without
                // losing the new job; a throwing callback ends in the Exception branch.
                callback.invoke()
            } catch (_: CancellationException) {
                // 协程已被取消，静默处理
            } catch (e: Exception) {
                // 其他异常：清理Map和打印错误日志
                if (timeoutJobs[timeoutId] === coroutineContext[Job]) {
                    timeoutJobs.remove(timeoutId)
                }
                println("TimeoutManager error: ${e.message}")
            }
        }
        
        // 保存job到Map
        timeoutJobs[timeoutId] = job
    }
    
    /**
     * 取消指定的超时
     * 
     * @param timeoutId 超时标识
     * @return true 如果成功取消超时，false 如果超时ID不存在
     */
    fun cancelTimeout(timeoutId: String): Boolean {
        val job = timeoutJobs.remove(timeoutId)
        job?.cancel()
        // True only if an entry existed; a fired timeout has already left the map.
        return job != null
    }
    
    /**
     * 取消所有超时
     */
    fun cancelAllTimeouts() {
        timeoutJobs.values.forEach { job ->
            job.cancel()
        }
        timeoutJobs.clear()
    }
    
    /**
     * 检查是否有指定的超时在运行
     *
     * @param timeoutId 超时ID
     * @return true 如果超时正在运行
     */
    fun hasTimeout(timeoutId: String): Boolean {
        // False as soon as the timeout fires, even while its callback is still running.
        return timeoutJobs.containsKey(timeoutId)
    }

    fun getActiveTimeoutCount(): Int {
        return timeoutJobs.size
    }
    
    companion object {
        /**
         * 默认超时时间（毫秒）
         */
        private const val DEFAULT_TIMEOUT_MS = 3000L
    }
}
