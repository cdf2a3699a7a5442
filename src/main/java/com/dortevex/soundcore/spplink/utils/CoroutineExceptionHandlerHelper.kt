/*
 * Supplies a CoroutineExceptionHandler that logs an uncaught coroutine exception as a warning
 * under TAG and does not rethrow it. Exceptions reach it when the handler is installed in a
 * scope's context and a coroutine's exception is not caught along the way. The companion property
 * asks the single shared instance for a handler, and each read builds a new but equivalent handler
 * object.
 */
package com.dortevex.soundcore.spplink.utils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * 协程异常处理器辅助工具
 *
 * 用于统一的项目范围异常处理策略。
 *
 * 使用方式:
 * ```
 * val scope = CoroutineScope(SupervisorJob() + exceptionHandler)
 * // 不触发子协程取消
 * ```
 */
public class CoroutineExceptionHandlerHelper {

    /**
     * 返回默认的协程异常处理器
     * 记录异常但允许其他协程继续执行
     */
    public fun getCoroutineExceptionHandler(): CoroutineExceptionHandler {
        return object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
            /**
             * Logging is the only action taken, so the exception is swallowed once it is logged.
             */
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                CommonLogUtil.w(
                    TAG,
                    "Caught an unhandled exception in coroutine: $exception"
                )
            }
        }
    }

    public companion object {
        const val TAG = "CoroutineExceptionHandlerHelper"
        private val INSTANCE = CoroutineExceptionHandlerHelper()

        /**
         * 通过共享实例获取 CoroutineExceptionHandler
         */
        public val coroutineExceptionHandler: CoroutineExceptionHandler
            get() = INSTANCE.getCoroutineExceptionHandler()
    }
}
