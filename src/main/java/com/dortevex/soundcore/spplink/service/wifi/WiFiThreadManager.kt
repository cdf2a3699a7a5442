/*
 * Gives the Wi-Fi link four separate dispatchers, for connection work, reading incoming data,
 * handling received messages and sending. Each dispatcher sits inside its own coroutine scope, and
 * callers get work onto it through the get…Scope or launchOn…Thread methods. A single
 * isInitialized flag is shared by all of these entry points: init() sets it, and shutdown() or
 * forceShutdown() clears it. Once it is cleared, every getter and launcher throws
 * IllegalStateException. Teardown cancels the four scopes before it closes their dispatchers.
 */
package com.dortevex.soundcore.spplink.service.wifi

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CoroutineExceptionHandlerHelper
import com.dortevex.soundcore.spplink.utils.closeSingleThreadDispatcher
import com.dortevex.soundcore.spplink.utils.createSingleThreadDispatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * WiFi线程管理器
 * 
 * 为WiFi连接、发送、接收分配独立的线程
 */
class WiFiThreadManager {
    
    companion object {
        private const val TAG = "WiFiThreadManager"
    }
    
    /**
     * 线程状态信息
     */
    data class ThreadStatus(
        val connectionThreadActive: Boolean,
        val receiveThreadActive: Boolean,
        val sendThreadActive: Boolean,
        val isInitialized: Boolean
    )
    
    // 连接管理线程
    private lateinit var connectionDispatcher: CoroutineDispatcher
    /**
     * These lateinit fields are assigned only in init(), and the init block calls init() during
     * construction, so they are never read before they are set.
     */
    private lateinit var connectionScope: CoroutineScope
    
    // 接收数据线程
    private lateinit var receiveDispatcher: CoroutineDispatcher
    private lateinit var receiveScope: CoroutineScope

    // 派發線程
    private lateinit var receiveMsgDispatcher: CoroutineDispatcher
    private lateinit var receiveDispatchScope: CoroutineScope

    // 发送数据线程
    private lateinit var sendDispatcher: CoroutineDispatcher
    private lateinit var sendScope: CoroutineScope
    
    // 标志位，防止在Dispose后误使用
    private var isInitialized = false
    
    /**
     * Running init() here means a new instance can be used at once, without a separate setup call.
     */
    init {
        init()
    }

    /**
     * 检查是否已初始化，未初始化则抛出异常
     */
    private fun checkInitialized() {
        // Only the getters and launchers call this. getThreadStatus() and the shutdown methods
        // skip it, so they still work after a dispose.
        if (!isInitialized) {
            throw IllegalStateException("WiFiThreadManager has been disposed")
        }
    }
    
    /**
     * 强制关闭（同步，不等待）
     */
    fun forceShutdown() {
        CommonLogUtil.w(TAG, "⚡ Force shutting down WiFi thread manager")
        // The flag is cleared first, so any later getScope or launchOn call fails fast instead of
        // using a scope that is being torn down.
        isInitialized = false

        // 先取消所有协程
        sendScope.cancel()
        // cancel() only signals the children and does not wait for them. Unlike shutdown(), this
        // can close a dispatcher while its coroutines are still unwinding.
        receiveScope.cancel()
        connectionScope.cancel()
        receiveDispatchScope.cancel()

        // 然后立即关闭所有 dispatcher
        closeSingleThreadDispatcher(sendDispatcher)
        closeSingleThreadDispatcher(receiveDispatcher)
        closeSingleThreadDispatcher(connectionDispatcher)
        closeSingleThreadDispatcher(receiveMsgDispatcher)
    }

    /**
     * 获取连接管理线程Scope
     * 
     * @return 连接管理线程的CoroutineScope
     * @throws IllegalStateException 如果已经Dispose
     */
    fun getConnectionScope(): CoroutineScope {
        // The caller receives the scope itself, so coroutines it launches directly are also
        // cancelled by shutdown() or forceShutdown().
        checkInitialized()
        return connectionScope
    }
    /**
     * 获取处理数据的Scope
     *
     * @return 处理数据线程的CoroutineScope
     * @throws   IllegalStateException 如果已经Dispose
     */
    fun getReceiveDispatchScope() :CoroutineScope{
        checkInitialized()
        return receiveDispatchScope;
    }
    /**
     * 获取接收数据线程Scope
     * 
     * @return 数据接收线程的CoroutineScope
     * @throws IllegalStateException 如果已经Dispose
     */
    fun getReceiveScope(): CoroutineScope {
        checkInitialized()
        return receiveScope
    }

    /**
     * 获取发送数据线程Scope
     * 
     * @return 数据发送线程的CoroutineScope
     * @throws IllegalStateException 如果已经Dispose
     */
    fun getSendScope(): CoroutineScope {
        checkInitialized()
        return sendScope
    }
    
    /**
     * 获取线程状态信息
     * 
     * @return 各线程的活跃状态
     */
    fun getThreadStatus(): ThreadStatus {
        // This reads Job.isActive, which becomes false as soon as a scope is cancelled. It covers
        // only the connection, receive and send scopes, and it never throws.
        return ThreadStatus(
            connectionThreadActive = connectionScope.isActive,
            receiveThreadActive = receiveScope.isActive,
            sendThreadActive = sendScope.isActive,
            isInitialized = isInitialized
        )
    }
    
    /**
     * 初始化线程管理器
     * 创建四个独立的单线程
     */
    fun init() {
        // A repeat call builds fresh dispatchers and scopes and overwrites the fields. Any
        // dispatchers still held are not closed here.
        CommonLogUtil.i(TAG, "🧵 Initializing WiFi thread manager instance with 3 dedicated threads")
        
        // 创建连接线程，使用SupervisorJob确保子协程异常不会影响整个scope
        connectionDispatcher = createSingleThreadDispatcher(
            name = "SC-WiFi-Conn"
        )
        receiveDispatcher = createSingleThreadDispatcher(
            name = "SC-WiFi-recev"
        )

        receiveMsgDispatcher = createSingleThreadDispatcher(
            name = "SC-WiFi-msg-recev"
        )

        sendDispatcher = createSingleThreadDispatcher(
            name = "SC-WiFi-send"
        )
        // SupervisorJob stops a failing child from cancelling its siblings or the scope. Uncaught
        // exceptions go to the shared handler rather than propagating.
        connectionScope = CoroutineScope(
            connectionDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler
        )
        // 创建接收数据线程，使用SupervisorJob确保子协程异常不会影响整个scope
        receiveScope = CoroutineScope(
            receiveDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler
        )

        // 创建消息派发线程，使用SupervisorJob确保子协程异常不会影响整个scope
        receiveDispatchScope = CoroutineScope(
            receiveMsgDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler
        )
        // 创建发送数据线程，使用SupervisorJob确保子协程异常不会影响整个scope
        sendScope = CoroutineScope(sendDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)

        // The flag is set only after all eight fields are assigned, so a manager that reports
        // ready always has every scope in place.
        isInitialized = true
        CommonLogUtil.i(TAG, "✅ WiFi thread manager initialized successfully")
        CommonLogUtil.i(TAG, "   🔗 Connection thread: WiFi-Conn")
        CommonLogUtil.i(TAG, "   📥 Receive thread: WiFi-recev")
        CommonLogUtil.i(TAG, "   📤 Send thread: WiFi-send")
    }
    
    /**
     * 检查管理器是否已初始化
     */
    fun isInitialized(): Boolean = isInitialized
    
    /**
     * 在连接管理线程上启动协程
     * 
     * @param start 协程启动模式
     * @param block 要执行的协程代码块
     * @return Job实例
     */
    fun launchOnConnectionThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        // The start mode is passed through unchanged. For example, with CoroutineStart.LAZY the
        // returned Job does not run until start() or join() is called on it.
        return connectionScope.launch(start = start, block = block)
    }

    /**
     * 在处理数据线程上启动协程
     *
     * @param start 协程启动模式
     * @param block 要执行的协程代码块
     * @return Job实例
     */
    fun launchOnDispatchMsgThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        // This is the same pattern as launchOnConnectionThread, but the work runs on the
        // received-message handling dispatcher.
        return receiveDispatchScope.launch(start = start, block = block)
    }
    
    /**
     * 在数据接收线程上启动协程
     * 
     * @param start 协程启动模式
     * @param block 要执行的协程代码块
     * @return Job实例
     */
    fun launchOnReceiveThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        return receiveScope.launch(start = start, block = block)
    }
    
    /**
     * 在数据发送线程上启动协程
     * 
     * @param start 协程启动模式
     * @param block 要执行的协程代码块
     * @return Job实例
     */
    fun launchOnSendThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        return sendScope.launch(start = start, block = block)
    }
    
    /**
     * 显式关闭管理器（可选调用）
     * 用于需要显式控制关闭时机的场景
     * 
     * @param timeoutMs 超时时间（毫秒，默认5秒）
     */
    suspend fun shutdown(timeoutMs: Long = 5000) {
        CommonLogUtil.i(TAG, "🛑 Shutting down WiFi thread manager...")
        
        try {
            // Everything inside this block shares a single timeout budget. For example, with
            // timeoutMs = 5000, if the send scope's children need 3 s to finish after cancel, the
            // other three scopes have only about 2 s left.
            withTimeout(timeoutMs) {
                // The flag is cleared before any cancellation, so new launches are refused while
                // the existing ones wind down.
                isInitialized = false
                
                // 先取消协程，再关闭线程池
                CommonLogUtil.i(TAG, "   📤 Cancelling send thread...")
                sendScope.cancel()
                // coroutineContext[Job] is the scope's SupervisorJob. Joining it suspends until
                // every child has finished. Cancellation is cooperative, so a child that never
                // reaches a suspension point keeps this join waiting until the timeout fires.
                sendScope.coroutineContext[Job]?.join()
                
                CommonLogUtil.i(TAG, "   📥 Cancelling receive thread...")
                receiveScope.cancel()
                receiveScope.coroutineContext[Job]?.join()
                
                CommonLogUtil.i(TAG, "   🔗 Cancelling connection thread...")
                connectionScope.cancel()
                connectionScope.coroutineContext[Job]?.join()

                receiveDispatchScope.cancel()
                receiveDispatchScope.coroutineContext[Job]?.join()

                // 关闭线程池
                CommonLogUtil.i(TAG, "   🧵 Closing thread dispatchers...")
                // The dispatchers are closed only after all joins have returned, so no child is
                // still running on them at this point.
                closeSingleThreadDispatcher(sendDispatcher)
                closeSingleThreadDispatcher(receiveDispatcher)
                closeSingleThreadDispatcher(connectionDispatcher)
                closeSingleThreadDispatcher(receiveMsgDispatcher)
                
                CommonLogUtil.i(TAG, "✅ WiFi thread manager shutdown completed")
            }
        } catch (e: TimeoutCancellationException) {
            // withTimeout throws TimeoutCancellationException, which is a subclass of
            // CancellationException. This catch clause comes first, so a timeout is handled here
            // and never reaches the rethrow below. Teardown then goes ahead without waiting for
            // the remaining children.
            CommonLogUtil.w(TAG, "⚠️ WiFi thread manager shutdown timeout, forcing cancellation")
            // 强制取消
            sendScope.cancel()
            receiveScope.cancel()
            connectionScope.cancel()
            receiveDispatchScope.cancel()
            // 关闭线程池
            closeSingleThreadDispatcher(sendDispatcher)
            closeSingleThreadDispatcher(receiveDispatcher)
            closeSingleThreadDispatcher(connectionDispatcher)
            closeSingleThreadDispatcher(receiveMsgDispatcher)
        } catch (e: Exception) {
            // This catch also receives CancellationException when the caller's own coroutine is
            // cancelled during a join. The dispatchers are still closed in that case.
            CommonLogUtil.e(TAG, "❌ Error during WiFi thread manager shutdown: ${e.message}")
            sendScope.cancel()
            receiveScope.cancel()
            connectionScope.cancel()
            receiveDispatchScope.cancel()
            // 确保即使出错也关闭线程池
            closeSingleThreadDispatcher(sendDispatcher)
            closeSingleThreadDispatcher(receiveDispatcher)
            closeSingleThreadDispatcher(connectionDispatcher)
            closeSingleThreadDispatcher(receiveMsgDispatcher)
            // A CancellationException is rethrown after cleanup so the caller's cancellation keeps
            // propagating. Any other exception is only logged.
            if (e is CancellationException) throw e
        }
    }

}
