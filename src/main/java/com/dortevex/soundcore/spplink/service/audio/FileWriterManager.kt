/*
 * Keeps one FileWriterHelper per file path, created on the first data for that path and handed a
 * BluetoothThreadManager, and works out how far each file's received sequence numbers have
 * reached. init must run before sendDataToProducer accepts data, and close undoes it by closing
 * every helper and clearing the map. Changes to the map and to the initialized flag happen under
 * initLock. The resume position comes from a live helper when one exists; otherwise it comes from
 * comparing the file's length with a value saved in PersistentStorageUtil.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.storage.PersistentStorageUtil
import com.dortevex.soundcore.spplink.utils.LogUtil
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileWriterManager {
    companion object {
        const val TAG = "FileWriterManager"

        val INSTANCE = FileWriterManager()
    }

    /**
     * Keyed by file path. Entries are added only in sendDataToProducer and are removed by
     * closeFileWriterHelper, releaseFileBlocking and close.
     */
    private val outputStreamMap = ConcurrentHashMap<String, FileWriterHelper>()

    // Track the BluetoothThreadManager instance
    private var bluetoothThreadManager: BluetoothThreadManager? = null

    // Track initialization state
    @Volatile
    private var isInitialized: Boolean = false

    // Use lazy delegate for fallback BluetoothThreadManager
    private val fallbackThreadManager by lazy { BluetoothThreadManager() }

    // Lock guarding initialization state and the helper map
    private val initLock = Any()

    /**
     * For "/a/b.opus" the key is "ReceivedSnKey_/a/b.opus", so each path has its own stored value.
     */
    private fun getReceivedSnKey(filePath: String): String {
        return "ReceivedSnKey_${filePath}"
    }

    fun close() {
        synchronized(initLock) {  // Protect critical resource allocation
            LogUtil.i(TAG, "close")
            // Mark as uninitialized - atomic operation due to lock
            isInitialized = false

            outputStreamMap.forEach { (key, value) ->
                LogUtil.i(TAG, "close closing helper for filePath: ${key}")
                value.close()
            }
            outputStreamMap.clear()
        }
    }

    fun closeFileWriterHelper(filePath: String){
        synchronized(initLock) {
            val helper = outputStreamMap[filePath]
            LogUtil.i(TAG, "closeFileWriterHelper helper: $helper, filePath${filePath}")
            if (helper != null) {
                helper.close()
                outputStreamMap.remove(filePath)
            }
        }
    }

    fun getPersistentReceivedSn(filePath: String): Int {
        val file = File(filePath)
        return if (file.exists()) {
            val storageSn = PersistentStorageUtil.getInt(getReceivedSnKey(filePath), -1)
            // Uses integer division: a 1600-byte file gives 1600/160-1 = 9, a 100-byte file gives
            // 0, and an empty file gives -1, the same as the default read above.
            val maxFrameIndex = (file.length() / 160 - 1).toInt()

            // The larger of the two values always wins: file 9 with stored 7 returns 9, and file 9
            // with stored 12 returns 12.
            when {
                // File data is ahead of storage
                maxFrameIndex > storageSn -> {
                    LogUtil.w(TAG, "getPersistentReceivedSn: File data ahead of storage: fileSn=$maxFrameIndex > storageSn=$storageSn, using fileOffsetSn for resume")
                    maxFrameIndex  // Use file data for resume
                }
                // Storage is ahead of file (packet loss detected)
                maxFrameIndex < storageSn -> {
                    LogUtil.w(TAG, "getPersistentReceivedSn: Packet loss detected: fileSn=$maxFrameIndex < storageSn=$storageSn, using storageSn for resume")
                    storageSn  // Use storage for resume
                }
                // Both are consistent
                else -> {
                    LogUtil.w(TAG, "getPersistentReceivedSn: Transfer consistent: fileSn=$maxFrameIndex == storageSn=$storageSn, using storageSn for resume")
                    storageSn
                }
            }
        } else {
            // A missing file also discards its stored value, so a later transfer to the same path
            // starts from -1.
            PersistentStorageUtil.remove(getReceivedSnKey(filePath))
            LogUtil.i(TAG, "getPersistentTotalReceivedSize file not exists")
            -1
        }
    }

    /**
     * Reads the map without initLock. A live helper's receivedSn wins; otherwise the persisted,
     * reconciled value is used.
     */
    fun getReceivedSn(filePath: String): Int {
        val helper = outputStreamMap[filePath]
        LogUtil.i(TAG, "getReceivedSn helper: $helper, filePath${filePath}")
        return helper?.receivedSn ?: getPersistentReceivedSn(filePath)
    }

    /**
     * Helpers already in the map keep the manager they were built with; only helpers created later
     * get the new one.
     */
    fun init(manager: BluetoothThreadManager) {
        synchronized(initLock) {  // Protect critical initialization
            LogUtil.i(TAG, "init with BluetoothThreadManager: ${manager}")
            bluetoothThreadManager = manager
            isInitialized = true
        }
    }

    fun notifyFileTransferComplete(filePath: String){
        synchronized(initLock) {  // use same lock保证原子操作
            val helper = outputStreamMap[filePath]
            LogUtil.i(TAG, "notifyFileTransferComplete helper: ${helper}, filePath${filePath}")
            helper?.flush()
        }
    }

    fun putPersistentReceivedSn(filePath: String, sn: Int) {
        PersistentStorageUtil.putInt(getReceivedSnKey(filePath), sn)
    }

    /**
     * With no helper, onComplete(true) runs at once on the caller's thread while initLock is held.
     * With a helper, the callback is passed to its close. In both cases the entry leaves the map.
     */
    fun releaseFileBlocking(filePath: String, onComplete: (Boolean) -> Unit) {
        synchronized(initLock) {
            val helper = outputStreamMap[filePath]
            if (helper != null) {
                helper.close(onComplete)
            } else {
                onComplete(true)
            }
            outputStreamMap.remove(filePath)
            LogUtil.i(TAG, "releaseFileBlocking helper:${helper}, bluetoothThreadManager${bluetoothThreadManager}" +
                    ",  filePath${filePath}")
        }
    }

    fun sendDataToProducer(sn: Int, filePath: String, byteArray: ByteArray) {
        synchronized(initLock) {
            if (isInitialized) {
                if (LogUtil.debug) {
                    LogUtil.logListener?.d("[${Thread.currentThread().id}]$TAG", "sendDataToProducer, sn = $sn, filePath = $filePath")
                }
                // Because getOrPut runs under initLock, at most one helper is created per path,
                // even with concurrent callers.
                val helper = outputStreamMap.getOrPut(filePath){
                    val manager = bluetoothThreadManager ?: fallbackThreadManager
                    FileWriterHelper(filePath, manager).also {
                        LogUtil.i(TAG, "create new helper:$it, bluetoothThreadManager" +
                                "${bluetoothThreadManager}, filePath${filePath}")
                    }
                }
                helper.appendToFile(sn, byteArray)
            } else {
                LogUtil.w(TAG, "sendDataToProducer: FileWriterManager is not initialized, skipping data send")
            }
        }
    }
}
