package com.dortevex.soundcore.spplink.utils

import com.dortevex.soundcore.spplink.log.LogInterface

/**
 * Logging utility that forwards to a [LogInterface]
 *
 * - Lambda overloads for lazy evaluation (avoids string construction on disabled logs)
 * - Thread ID prefix shows which thread called the log
 */
object LogUtil {
    val TAG = "LogUtils"

    var debug = false

    var logListener: LogInterface? = null

    /**
     * Debug log with lambda for lazy message evaluation
     * Only constructs the message if debug is enabled and logListener is set
     * 
     * @param tag optional custom tag, defaults to TAG if not provided
     */
    fun d(tag: String? = TAG, msgProvider: () -> String) {
        // Read the property once into a local, so a concurrent init() that clears logListener
        // cannot null it between the check and the call.
        val listener = logListener
        if (debug && listener != null) {
            // The tag gets the thread id as a prefix. On thread 12 with tag "Conn" the tag becomes
            // "[12]Conn", and a null tag falls back to TAG. The lambda only runs when it will be
            // logged.
            listener.d("[${Thread.currentThread().id}]" + (tag ?: TAG), msgProvider())
        }
    }

    /**
     * Verbose log with lambda for lazy message evaluation
     * 
     * @param tag optional custom tag, defaults to TAG if not provided
     */
    fun v(tag: String? = TAG, msgProvider: () -> String) {
        val listener = logListener
        if (debug && listener != null) {
            listener.v("[${Thread.currentThread().id}]" + (tag ?: TAG), msgProvider())
        }
    }

    /**
     * String-based overloads; d and v only log when debug is enabled
     */

    @JvmStatic
    @Deprecated(
        message = "Use inline version with lambda for better performance: LogUtil.d(TAG) { \"message\" }",
        replaceWith = ReplaceWith("d(TAG) { msg.orEmpty() }")
    )
    /**
     * Unlike the lambda overloads, the message string is built by the caller even when debug is
     * off.
     */
    fun d(msg: String?) {
        val listener = logListener
        if (debug && listener != null) {
            listener.d("[${Thread.currentThread().id}]$TAG", msg ?: "")
        }
    }

    @JvmStatic
    fun e(msg: String?) {
        val listener = logListener
        // e, i and w ignore the debug flag and log whenever a listener is set.
        listener?.e("[${Thread.currentThread().id}]$TAG", msg ?: "")
    }

    @JvmStatic
    fun i(msg: String?) {
        val listener = logListener
        listener?.i("[${Thread.currentThread().id}]$TAG", msg ?: "")
    }

    @JvmStatic
    fun init(logListener: LogInterface?, debug: Boolean) {
        this.logListener = logListener
        this.debug = debug
    }

    @JvmStatic
    @Deprecated(
        message = "Use inline version with lambda for better performance: LogUtil.v(TAG) { \"message\" }",
        replaceWith = ReplaceWith("v(TAG) { msg.orEmpty() }")
    )
    fun v(msg: String?) {
        val listener = logListener
        if (debug && listener != null) {
            listener.v("[${Thread.currentThread().id}]$TAG", msg ?: "")
        }
    }

    @JvmStatic
    fun w(msg: String?) {
        val listener = logListener
        listener?.w("[${Thread.currentThread().id}]$TAG", msg ?: "")
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        val listener = logListener
        // These overloads have no TAG fallback, so a null tag shows as "[12]null".
        listener?.e("[${Thread.currentThread().id}]$tag", msg ?: "")
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        val listener = logListener
        listener?.i("[${Thread.currentThread().id}]$tag", msg ?: "")
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        val listener = logListener
        listener?.w("[${Thread.currentThread().id}]$tag", msg ?: "")
    }

    @JvmStatic
    @Deprecated(
        message = "Use inline version with lambda for better performance: LogUtil.d(tag) { \"message\" }",
        replaceWith = ReplaceWith("d(tag) { msg.orEmpty() }")
    )
    fun d(tag: String?, msg: String?) {
        val listener = logListener
        if (debug && listener != null) {
            listener.d("[${Thread.currentThread().id}]$tag", msg ?: "")
        }
    }

    @JvmStatic
    @Deprecated(
        message = "Use inline version with lambda for better performance: LogUtil.v(tag) { \"message\" }",
        replaceWith = ReplaceWith("v(tag) { msg.orEmpty() }")
    )
    fun v(tag: String?, msg: String?) {
        val listener = logListener
        if (debug && listener != null) {
            listener.v("[${Thread.currentThread().id}]$tag", msg ?: "")
        }
    }
}
