package com.dortevex.soundcore.spplink.service.bluetooth

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CoroutineExceptionHandlerHelper
import com.dortevex.soundcore.spplink.utils.PlatformLock
import com.dortevex.soundcore.spplink.utils.closeSingleThreadDispatcher
import com.dortevex.soundcore.spplink.utils.createSingleThreadDispatcher
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bluetooth thread manager
 *
 * Owns a set of dedicated single-thread dispatchers and their coroutine scopes:
 * connection, send, SPP receive, OTA receive and file write.
 *
 * - All threads are created when the instance is constructed
 * - shutdown() cancels all scopes cooperatively and closes the dispatchers
 * - forceShutdown() cancels and closes everything immediately
 * - After a shutdown, the next access to a scope or launch function re-initializes the threads
 */
class BluetoothThreadManager(){

    companion object {
        private const val TAG = "BluetoothThreadManager"
    }

    // Lock for thread-safe initialization and access
    private val lock = PlatformLock()

    // Use lateinit var - will be assigned in init() method
    private lateinit var _sendScope: CoroutineScope
    private lateinit var sendDispatcher: CoroutineDispatcher

    private  lateinit var _sppReceiveScope: CoroutineScope
    private lateinit var sppReceiveDispatcher: CoroutineDispatcher

    private  lateinit var _otaReceiveScope: CoroutineScope
    private lateinit var otaReceiveDispatcher: CoroutineDispatcher

    private lateinit var _fileWriteScope: CoroutineScope
    private lateinit var fileWriteDispatcher: CoroutineDispatcher

    private lateinit var _connectionScope: CoroutineScope
    private lateinit var connectionDispatcher: CoroutineDispatcher

    private var _isInitialized = false

    /**
     * Check if the manager is initialized, re-initialize it if it has been shut down
     * ✅ Thread-safe: use lock to protect initialization state check
     */
    private fun checkInitialized() {
        // If the manager has been shut down, init() takes this same lock again while it is still
        // held here. This relies on the lock being re-entrant.
        lock.withLock {
            if (!_isInitialized) {
                CommonLogUtil.e(TAG, "BluetoothThreadManager has been disposed! reinit.")
                init();
            }
        }
    }

    /**
     * Force shutdown function
     *
     * Immediately cancel all coroutines and close all dispatchers without waiting for cooperative cancellation
     *
     * Warning: This may cause unfinished jobs to be forcibly terminated, use with caution
     */
    fun forceShutdown() {
        // Nothing here suspends, so the whole teardown runs under the lock. Unlike shutdown(),
        // this runs even when already shut down, cancelling and closing the current set again.
        lock.withLock {
            CommonLogUtil.w(TAG, "⚡ Force shutting down Bluetooth thread manager")

            // Mark as uninitialized first to prevent new jobs
            _isInitialized = false

            // Immediately cancel all scopes, don't wait for cooperative cancellation
            _sendScope.cancel()
            _sppReceiveScope.cancel()
            _otaReceiveScope.cancel()
            _fileWriteScope.cancel()
            _connectionScope.cancel()

            // Force close all dispatchers
            closeSingleThreadDispatcher(sendDispatcher)
            closeSingleThreadDispatcher(sppReceiveDispatcher)
            closeSingleThreadDispatcher(otaReceiveDispatcher)
            closeSingleThreadDispatcher(fileWriteDispatcher)
            closeSingleThreadDispatcher(connectionDispatcher)
        }
    }

    /**
     * This must stay below the lock declaration. Kotlin runs initializers in textual order, so
     * init() would otherwise find the lock unset.
     */
    init {
        // Initialize thread pool immediately during object construction
        // This ensures the object is always in an initialized state after construction
        init()
    }

    /**
     * Get connection thread scope
     * Automatically re-initializes if already shut down
     */
    val connectionScope: CoroutineScope
        get() {
            // The scope is returned after the lock is released, so a shutdown that follows can
            // cancel it. Callers should fetch the scope again rather than keep it across a
            // shutdown.
            checkInitialized()
            return _connectionScope
        }

    /**
     * Get file write thread scope
     * Automatically re-initializes if already shut down
     */
    val fileWriteScope: CoroutineScope
        get() {
            checkInitialized()
            return _fileWriteScope
        }

    /**
     * Get OTA receive thread scope
     * Automatically re-initializes if already shut down
     */
    val otaReceiveScope: CoroutineScope
        get() {
            checkInitialized()
            return _otaReceiveScope
        }

    /**
     * Get send thread scope
     * Automatically re-initializes if already shut down
     */
    val sendScope: CoroutineScope
        get() {
            checkInitialized()
            return _sendScope
        }

    /**
     * Get SPP receive thread scope
     * Automatically re-initializes if already shut down
     */
    val sppReceiveScope: CoroutineScope
        get() {
            checkInitialized()
            return _sppReceiveScope
        }

    /**
     * Get detailed thread status
     *
     * The status reflects the actual isActive state of each scope's coroutine context.
     */
    fun getThreadStatus(): BluetoothThreadStatus {
        // This reads the fields without the lock and never re-initializes. After a shutdown it
        // reports the cancelled scopes as inactive and the flag as false.
        return BluetoothThreadStatus(
            _connectionScope.isActive,
            _sendScope.isActive,
            _sppReceiveScope.isActive,
            false,
            _otaReceiveScope.isActive,
            _fileWriteScope.isActive,
            _isInitialized
        )
    }

    /**
     * Initialize all thread resources (called in constructor)
     *
     * ✅ Thread-safe: Uses PlatformLock to ensure only one thread can initialize at a time
     */
    fun init() = lock.withLock {
        CommonLogUtil.i(TAG, "🧵 Initializing Bluetooth thread manager instance with 6 dedicated named threads")

        // Create single thread dispatchers with specific names
        connectionDispatcher = createSingleThreadDispatcher("SC-BT-conn")
        sendDispatcher = createSingleThreadDispatcher("SC-BT-send")
        sppReceiveDispatcher = createSingleThreadDispatcher("SC-BT-SPP-recev")
        otaReceiveDispatcher = createSingleThreadDispatcher("SC-BT-OTA-recev")
        fileWriteDispatcher = createSingleThreadDispatcher("SC-file-write")

        // Create CoroutineScopes on the dispatchers
        _connectionScope = CoroutineScope(connectionDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)
        _sendScope = CoroutineScope(sendDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)
        _sppReceiveScope = CoroutineScope(sppReceiveDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)
        _otaReceiveScope = CoroutineScope(otaReceiveDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)
        _fileWriteScope = CoroutineScope(fileWriteDispatcher + SupervisorJob() + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)

        // Only set initialized flag after all resources are successfully created
        _isInitialized = true

        CommonLogUtil.i(TAG, "✅ Bluetooth thread manager initialized successfully")
        CommonLogUtil.i(TAG, "   🔗 Connection thread: SC-BT-conn")
        CommonLogUtil.i(TAG, "   📤 Send thread: SC-BT-send")
        CommonLogUtil.i(TAG, "   📥 SPP Receive thread: SC-BT-SPP-recev")
        CommonLogUtil.i(TAG, "   🔄 OTA Receive thread: SC-BT-OTA-recev")
        CommonLogUtil.i(TAG, "   💾 File Write thread: SC-file-write")
    }

    /**
     * Check if thread manager is initialized
     *
     * @return true if initialized and ready to use
     */
    fun isInitialized(): Boolean = lock.withLock { _isInitialized }

    /**
     * Launch coroutine on connection thread
     * Automatically re-initializes if shut down
     */
    fun launchOnConnectionThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        // If a concurrent shutdown cancels this scope between the check and the launch, the
        // returned Job is already cancelled and the block may not run.
        return _connectionScope.launch(start = start, block = block)
    }

    /**
     * Launch coroutine on file write thread
     * Automatically re-initializes if shut down
     */
    fun launchOnFileWriteThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        return _fileWriteScope.launch(start = start, block = block)
    }

    /**
     * Launch coroutine on OTA receive thread
     * Automatically re-initializes if shut down
     */
    fun launchOnOtaReceiveThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        return _otaReceiveScope.launch(start = start, block = block)
    }

    /**
     * Launch coroutine on send thread
     * Automatically re-initializes if shut down
     */
    fun launchOnSendThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        return _sendScope.launch(start = start, block = block)
    }

    /**
     * Launch coroutine on SPP receive thread
     * Automatically re-initializes if shut down
     */
    fun launchOnSppReceiveThread(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        checkInitialized()
        return _sppReceiveScope.launch(start = start, block = block)
    }

    /**
     * Shutdown Bluetooth thread manager
     *
     * Cleanup behavior: cancel each scope and join its job, then close the dispatchers
     * On timeout, all scopes are cancelled and dispatchers closed without waiting
     * Next access to a scope or launch function will trigger re-initialization
     *
     * ✅ Thread-safe: Uses PlatformLock to prevent concurrent shutdown and access
     *
     * @param timeoutMs cleanup timeout in milliseconds, default is 5000ms (5 seconds)
     */
    suspend fun shutdown(timeoutMs: Long = 5000L) {
        // The lock covers only the flag change and the capture of the current scopes and
        // dispatchers. The joins below suspend, so holding the lock through them would block every
        // scope getter and launch call until shutdown finished. A second call while already shut
        // down returns here without doing anything.
        val snapshot = lock.withLock {
            if (!_isInitialized) {
                CommonLogUtil.i(TAG, "🛑 Bluetooth thread manager already shut down")
                return@withLock null
            }

            CommonLogUtil.i(TAG, "🛑 Shutting down Bluetooth thread manager...")

            // Mark as uninitialized first (prevent new jobs from starting)
            _isInitialized = false

            // Any access after the flag is cleared builds a fresh set of threads. The cleanup
            // below works only on this captured set, so it never cancels or closes threads created
            // by a later re-initialization.
            ShutdownSnapshot(
                sendScope = _sendScope,
                sppReceiveScope = _sppReceiveScope,
                otaReceiveScope = _otaReceiveScope,
                fileWriteScope = _fileWriteScope,
                connectionScope = _connectionScope,
                sendDispatcher = sendDispatcher,
                sppReceiveDispatcher = sppReceiveDispatcher,
                otaReceiveDispatcher = otaReceiveDispatcher,
                fileWriteDispatcher = fileWriteDispatcher,
                connectionDispatcher = connectionDispatcher
            )
        } ?: return

        try {
            // The timeout covers all five cancel-and-join steps together, not each one. With the
            // default 5000 ms, if the send scope's children take 4000 ms to finish, the other four
            // scopes share the remaining 1000 ms.
            kotlinx.coroutines.withTimeout(timeoutMs) {
                // Cooperative cancellation: cancel first, then wait for coroutines to finish
                CommonLogUtil.i(TAG, "   📤 Cancelling send thread...")
                snapshot.sendScope.cancel()
                // This is the scope's SupervisorJob. Joining it waits until every child has
                // finished its cancellation, including any finally blocks.
                snapshot.sendScope.coroutineContext[Job]?.join()

                CommonLogUtil.i(TAG, "   📥 Cancelling SPP receive thread...")
                snapshot.sppReceiveScope.cancel()
                snapshot.sppReceiveScope.coroutineContext[Job]?.join()

                CommonLogUtil.i(TAG, "   🔄 Cancelling OTA receive thread...")
                snapshot.otaReceiveScope.cancel()
                snapshot.otaReceiveScope.coroutineContext[Job]?.join()

                CommonLogUtil.i(TAG, "   💾 Cancelling file write thread...")
                snapshot.fileWriteScope.cancel()
                snapshot.fileWriteScope.coroutineContext[Job]?.join()

                CommonLogUtil.i(TAG, "   🔗 Cancelling connection thread...")
                snapshot.connectionScope.cancel()
                snapshot.connectionScope.coroutineContext[Job]?.join()

                // After all jobs finish, close the single-threaded dispatchers
                CommonLogUtil.i(TAG, "   🧵 Closing thread dispatchers...")
                // Dispatchers are closed only after all five joins, so no coroutine of this set is
                // still running on a thread when that thread is closed.
                closeSingleThreadDispatcher(snapshot.sendDispatcher)  // Close send thread
                closeSingleThreadDispatcher(snapshot.sppReceiveDispatcher)  // Close SPP receive thread
                closeSingleThreadDispatcher(snapshot.otaReceiveDispatcher)  // Close OTA receive thread
                closeSingleThreadDispatcher(snapshot.fileWriteDispatcher)  // Close file write thread
                closeSingleThreadDispatcher(snapshot.connectionDispatcher)  // Close connection thread

                CommonLogUtil.i(TAG, "✅ Bluetooth thread manager shutdown completed")
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // This branch must stay ahead of the generic Exception catch, because
            // TimeoutCancellationException is itself an Exception. Scopes not reached before the
            // timeout are cancelled here, and cancelling one that is already cancelled does
            // nothing. Children that ignore cancellation may still be running when their
            // dispatcher is closed.
            CommonLogUtil.w(TAG, "⚠️ Bluetooth thread manager shutdown timeout, forcing cancellation")
            // Even on timeout, ensure scopes are cancelled
            snapshot.sendScope.cancel()
            snapshot.sppReceiveScope.cancel()
            snapshot.otaReceiveScope.cancel()
            snapshot.fileWriteScope.cancel()
            snapshot.connectionScope.cancel()

            // Also attempt to close dispatchers even on timeout
            closeSingleThreadDispatcher(snapshot.sendDispatcher)
            closeSingleThreadDispatcher(snapshot.sppReceiveDispatcher)
            closeSingleThreadDispatcher(snapshot.otaReceiveDispatcher)
            closeSingleThreadDispatcher(snapshot.fileWriteDispatcher)
            closeSingleThreadDispatcher(snapshot.connectionDispatcher)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "❌ Error during Bluetooth thread manager shutdown: ${e.message}")
            // Make sure scopes are cancelled and dispatchers are closed even if exception occurs
            snapshot.sendScope.cancel()
            snapshot.sppReceiveScope.cancel()
            snapshot.otaReceiveScope.cancel()
            snapshot.fileWriteScope.cancel()
            snapshot.connectionScope.cancel()
            closeSingleThreadDispatcher(snapshot.sendDispatcher)
            closeSingleThreadDispatcher(snapshot.sppReceiveDispatcher)
            closeSingleThreadDispatcher(snapshot.otaReceiveDispatcher)
            closeSingleThreadDispatcher(snapshot.fileWriteDispatcher)
            closeSingleThreadDispatcher(snapshot.connectionDispatcher)
            if (e is kotlinx.coroutines.CancellationException) throw e
        }
    }

    /**
     * Snapshot for thread-safe shutdown operation
     *
     * Captures a consistent view of all scopes and dispatchers at the start of shutdown.
     * This ensures that all subsequent cleanup operations use the same set of coroutine resources,
     * even if the manager state has changed by the time the coroutine executes.
     */
    class ShutdownSnapshot(
        val sendScope: CoroutineScope,
        val sppReceiveScope: CoroutineScope,
        val otaReceiveScope: CoroutineScope,
        val fileWriteScope: CoroutineScope,
        val connectionScope: CoroutineScope,
        val sendDispatcher: CoroutineDispatcher,
        val sppReceiveDispatcher: CoroutineDispatcher,
        val otaReceiveDispatcher: CoroutineDispatcher,
        val fileWriteDispatcher: CoroutineDispatcher,
        val connectionDispatcher: CoroutineDispatcher
    )
}
