package com.dortevex.soundcore.spplink.utils

import com.dortevex.soundcore.spplink.logd
import com.dortevex.soundcore.spplink.loge
import com.dortevex.soundcore.spplink.logi
import com.dortevex.soundcore.spplink.logv
import com.dortevex.soundcore.spplink.logw

/**
 * Thin wrapper that forwards each call to the package-level log functions.
 */
class CommonLogUtil {

    companion object {

        /**
         * Debug log (accepts String message - for backward compatibility)
         */
        @Deprecated(
            message = "Use inline version with lambda for better performance: CommonLogUtil.d(tag) { \"message\" }",
            replaceWith = ReplaceWith("d(tag) { msg.orEmpty() }")
        )
        /**
         * The caller builds the message string before this call, whatever the log level.
         */
        fun d(tag: String?, msg: String?) {
            logd(tag, msg)
        }

        /**
         * Error log
         */
        fun e(tag: String?, msg: String?) {
            loge(tag, msg)
        }

        /**
         * Info log
         */
        fun i(tag: String?, msg: String?) {
            logi(tag, msg)
        }

        /**
         * Verbose log (accepts String message - for backward compatibility)
         */
        @Deprecated(
            message = "Use inline version with lambda for better performance: CommonLogUtil.v(tag) { \"message\" }",
            replaceWith = ReplaceWith("v(tag) { msg.orEmpty() }")
        )
        fun v(tag: String?, msg: String?) {
            logv(tag, msg)
        }

        /**
         * Warning log
         */
        fun w(tag: String?, msg: String?) {
            logw(tag, msg)
        }

        // ==================== Inline lambda versions ====================

        /**
         * Debug log with lambda
         *
         * Example:
         * ```
         * CommonLogUtil.d("MyTag") { "Processing: ${expensiveComputation()}" }
         * ```
         */
        inline fun d(tag: String?, msgProvider: () -> String) {
            // msgProvider is always invoked, so the message is built on every call; inlining only
            // avoids creating a lambda object.
            logd(tag, msgProvider())
        }

        /**
         * Verbose log with lambda
         *
         * Example:
         * ```
         * CommonLogUtil.v("MyTag") { "Data: ${largeDataStructure.toString()}" }
         * ```
         */
        inline fun v(tag: String?, msgProvider: () -> String) {
            // Same as d: the provider runs on every call.
            logv(tag, msgProvider())
        }
    }
}
