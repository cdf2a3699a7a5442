/*
 * Appends sequence-numbered byte chunks to a file through a producer/consumer pipeline.
 * appendToFile collects pairs in a local list and hands them to a bounded channel in groups of
 * 256. A coroutine on the file-write thread drops stale sequence numbers, gathers accepted bytes,
 * and writes them when 512 KiB build up, a flush marker arrives, or the channel ends. After each
 * successful write the last accepted sequence number is saved through FileWriterManager and
 * reloaded on construction, so a new helper for the same path continues after it. flush() pushes
 * pending data out without closing, while close() drains, waits for the consumer, and then closes
 * the stream.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.LogUtil

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking

class FileWriterHelper(val filePath: String, private val bluetoothThreadManager: BluetoothThreadManager) {
    private val TAG = "FileWriterHelper"
    
    // 常量定义
    private val CHANNEL_CAPACITY = 512  // 通道容量
    /**
     * Serves both as the stream's buffer size and as the batch-size threshold that triggers a
     * write: 512 * 1024 = 524288 bytes.
     */
    private val BUFFER_SIZE = 512 * 1024
    
    // 使用简单可靠的FIFO通道
    private val FLUSH_MARKER = arrayOf(Pair(-1, byteArrayOf()))
    /**
     * Holds at most 512 arrays; appendToFile sends arrays of 256 pairs, so about 131072 chunks can
     * wait here. The consumer treats as a flush marker the FLUSH_MARKER instance, any empty array,
     * or any single pair with empty data.
     */
    private val dataChannel = Channel<Array<Pair<Int, ByteArray>>>(CHANNEL_CAPACITY)
    /**
     * Highest sequence number accepted by the consumer. -1 means nothing has been accepted yet, so
     * any sequence number of 0 or more is taken next.
     */
    var receivedSn: Int = -1
        private set
    
    // 批量写入缓冲
    private val batchBuffer = mutableListOf<ByteArray>()

    /**
     * Producer-side staging list that appendToFile fills. It is emptied when it reaches
     * CACHE_THRESHOLD entries, or by flushLocalCache during flush and close.
     */
    private val localCache = mutableListOf<Pair<Int, ByteArray>>()
    private val CACHE_THRESHOLD = 256
    /**
     * Starts at the existing file length and grows only by bytes that flushBatch wrote
     * successfully. It is used only in log messages.
     */
    private var transferSize: Long = 0
    
    // 使用BufferedOutputStream进行缓冲写入
    private var bufferedOutputStream: BufferedOutputStream? = null
    
    // 消费者协程
    private var consumerJob: Job? = null
    
    // 写入状态
    private var closed = false

    /**
     * The saved sequence number is read before the stream opens. The stream opens in append mode
     * so existing bytes are kept, and the consumer starts last, once the stream exists.
     */
    init {
        try {
            // 初始化计数器
            CommonLogUtil.i(TAG, "start init FileWriterHelper:${this}")
            val file = File(filePath)
            // Restoring the saved number makes chunks already written in an earlier session count
            // as duplicates and get skipped.
            receivedSn = FileWriterManager.INSTANCE.getPersistentReceivedSn(filePath)
            transferSize = if (file.exists()) file.length() else 0
            CommonLogUtil.i(TAG, "File exists: ${file.exists()}, initial file size: $transferSize, receivedSn: $receivedSn")
            
            // 初始化BufferedOutputStream
            bufferedOutputStream = BufferedOutputStream(FileOutputStream(file, true), BUFFER_SIZE)

            CommonLogUtil.i(TAG, "FileWriterHelper initialized for file: $filePath, initial size: $transferSize, initial sn: $receivedSn")
            
            // 启动消费者协程
            consumerJob = bluetoothThreadManager.launchOnFileWriteThread {
                consumeAndWrite()
            }
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to initialize FileWriterHelper: ${e.message}")
            // After a failed init, appendToFile and flush both refuse data, and close reports
            // false because closed is already true.
            closed = true
            dataChannel.close()
        }
    }
    
    // 消费者协程 - 使用挂起函数
    private suspend fun consumeAndWrite() {
        // Counts the bytes sitting in batchBuffer that have not yet been written.
        var batchSize = 0
        
        CommonLogUtil.i(TAG, "FileWriterHelper start consumeAndWrite job, file[$filePath]")

        // isClosedForReceive turns true only once the channel is closed and every queued array has
        // been received, so close() still lets the backlog drain.
        while (coroutineContext.isActive && !dataChannel.isClosedForReceive) {
            try {
                // If the channel closes while this call is suspended, receive throws. The catch
                // below flushes, and the loop condition then ends the loop.
                val dataArray = dataChannel.receive()
                if (dataArray === FLUSH_MARKER || dataArray.isEmpty() || (dataArray.size == 1 && dataArray[0].second.isEmpty())) {
                    CommonLogUtil.w(TAG, "received FLUSH_MARKER")
                    // 刷新当前批次到文件
                    flushBatch(batchSize)
                    batchSize = 0
                    continue
                }

                for (pair in dataArray) {
                    val nextSn = pair.first
                    // Example: with receivedSn at 10, sn 5 or 10 is skipped and 11 is accepted. Sn
                    // 14 is also accepted, with a loss warning for [11, 14), and receivedSn
                    // becomes 14, so a late 12 is skipped afterwards.
                    val currentSn = receivedSn

                    // 只处理有序数据
                    if (nextSn < currentSn + 1) {
                        CommonLogUtil.w(TAG, "nextSn < currentSn + 1, nextSn: $nextSn, currentSn: $currentSn, Duplicate packets, filtering")
                        continue
                    }

                    batchBuffer.add(pair.second)
                    batchSize += pair.second.size

                    // The gap is only logged; the missing chunks are never filled in, and later
                    // bytes are written right after the earlier ones.
                    if (nextSn > currentSn + 1) {
                        CommonLogUtil.w(TAG, "nextSn > currentSn + 1, nextSn: $nextSn, currentSn: $currentSn, Packet loss [${currentSn + 1}, $nextSn)")
                    }
                    receivedSn = nextSn
                }
                
                // 如果批次过大或达到最大缓冲区，立即刷新
                if (batchSize >= BUFFER_SIZE) {
                    // Batches under 512 KiB stay in memory until a marker, an error, or the end of
                    // the loop.
                    flushBatch(batchSize)
                    batchSize = 0
                }
                
            } catch (e: Exception) {
                // Exceptions are logged and the loop continues, so one bad receive does not stop
                // the consumer.
                CommonLogUtil.w(TAG, "Error in consumeAndWrite: ${e.message}")
                // 发生错误时也尝试刷新当前批次
                flushBatch(batchSize)
                batchSize = 0
            }
        }
        
        // 退出循环后，刷新剩余的批次数据
        flushBatch(batchSize)
        CommonLogUtil.i(TAG, "[$filePath]Consumer coroutine finished")
    }
    
    // 批量写入方法
    private fun flushBatch(batchSize: Int) {
        // An empty batch writes nothing and does not touch the saved sequence number.
        if (batchBuffer.isEmpty() || batchSize <= 0) return

        if (bufferedOutputStream == null) {
            CommonLogUtil.w(TAG, "Stream is null, cannot write batch")
            return
        }
        
        // Chunks are written in arrival order and flushed to the OS before the sequence number is
        // saved. This keeps the saved number from running ahead of the bytes that were flushed.
        try {
            batchBuffer.forEach { data ->
                bufferedOutputStream?.write(data)
            }
            bufferedOutputStream?.flush()
            transferSize += batchSize
            FileWriterManager.INSTANCE.putPersistentReceivedSn(filePath, receivedSn)

            CommonLogUtil.i(TAG, "FileWriterHelper wrote batch, batch size ${batchBuffer.size}, flush size $batchSize, total transfer ${transferSize}, total received ${receivedSn}")
        } catch (e: Exception) {
            CommonLogUtil.w(TAG, "Error writing batch to file: ${e.message}")
            // On failure receivedSn is rolled back to the last saved value. The batch is still
            // cleared below, so its bytes are dropped, and later chunks above the saved number are
            // accepted.
            receivedSn = FileWriterManager.INSTANCE.getPersistentReceivedSn(filePath)
        }
        // Runs whether the write succeeded or failed.
        batchBuffer.clear()
    }
    
    // 刷新本地缓存到通道
    private fun flushLocalCache() {
        if (localCache.isNotEmpty()) {
            // The list is copied before clearing, so the channel gets its own array rather than
            // the reusable list.
            val batchArray = localCache.toTypedArray()
            localCache.clear()
            
            if (!dataChannel.trySend(batchArray).isSuccess) {
                CommonLogUtil.w(TAG, "Failed to flush local cache to channel, cache size: ${batchArray.size}")
            }
        }
    }
    
    // 文件追加方法 - 使用批量缓存
    fun appendToFile(sn: Int, data: ByteArray) {
        // Data that arrives after close, or after a failed init, is dropped with only a warning.
        if (closed || dataChannel.isClosedForSend ) {
            CommonLogUtil.w(TAG, "FileWriterHelper is closed, cannot append data")
            return
        }
        
        // 将数据添加到本地缓存
        localCache.add(Pair(sn, data))
        
        // 当缓存达到阈值时，批量发送到通道
        if (localCache.size >= CACHE_THRESHOLD) {
            // Example: the 256th buffered append sends one array of 256 pairs and starts the list
            // over.
            val batchArray = localCache.toTypedArray()
            localCache.clear()
            
            // trySend never suspends the caller. If the channel is full or closed, these pairs are
            // lost.
            if (!dataChannel.trySend(batchArray).isSuccess) {
                CommonLogUtil.w(TAG, "Failed to send batch data to channel, channel may be full or closed, batch size: ${batchArray.size}")
            }
        }
    }
    
    // 关闭方法
    fun close(onComplete: ((Boolean) -> Unit)? = null) {
        LogUtil.d(TAG, "bluetoothThreadManager:$bluetoothThreadManager")
        CommonLogUtil.w(TAG, "file[$filePath] Starting to close FileWriter, isClosed:$closed, total received: ${receivedSn}, transfer size: $transferSize")
        // Only the first close does the work. Later calls just report false.
        if (!closed) {
            // 关闭前刷新所有缓存到通道
            flushLocalCache()
            
            // 标记为已关闭（这会阻止新的数据进入）
            closed = true
            
            // 发送结束信号给消费者协程
            dataChannel.close()
            
            // The local cache was queued before the channel closed, so it is part of the backlog
            // the consumer drains.
            try {
                // 在文件写入线程中处理关闭逻辑
                bluetoothThreadManager.launchOnFileWriteThread {
                    // Waiting here lets the consumer finish its final flushBatch before the stream
                    // it writes to is closed.
                    consumerJob?.join()
                    consumerJob = null
                    
                    try {
                        // 确保所有数据都被刷新到文件
                        bufferedOutputStream?.flush()
                        bufferedOutputStream?.close()
                        bufferedOutputStream = null
                        onComplete?.invoke(true)
                        CommonLogUtil.i(TAG, "FileWriter has been completely closed")
                    } catch (e: Exception) {
                        onComplete?.invoke(false)
                        CommonLogUtil.e(TAG, "Error closing output stream: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // This catch covers only errors raised while launching the close task, not errors
                // inside it.
                CommonLogUtil.w(TAG, "Error waiting for consumer coroutine: ${e.message}")
                // 出错时也要确保流被关闭
                runBlocking {
                    try {
                        bufferedOutputStream?.close()
                        bufferedOutputStream = null
                        onComplete?.invoke(true)
                    } catch (e: Exception) {
                        onComplete?.invoke(false)
                        CommonLogUtil.e(TAG, "Error closing stream in error handler: ${e.message}")
                    }
                }
            }
        } else {
            // The callback runs with false when the helper is already closed.
            onComplete?.invoke(false)
        }
    }
    
    // 刷新方法 - 强制刷新所有缓存
    fun flush() {
        LogUtil.d(TAG, "bluetoothThreadManager:$bluetoothThreadManager")
        CommonLogUtil.w(TAG, "file[$filePath] transmit complete, flush remain data to file, isClosed:$closed, dataChannel.isClosedForSend:${dataChannel.isClosedForSend}, total received: ${receivedSn}, transfer size: $transferSize")
        // The marker is queued after the cache batch, and the channel is FIFO, so the consumer
        // stores that batch and then writes everything buffered.
        if (!closed && !dataChannel.isClosedForSend) {
            // 刷新本地缓存
            flushLocalCache()
            
            // 发送一个特殊标记来触发通道内数据的刷新
            if (!dataChannel.trySend(FLUSH_MARKER).isSuccess) {
                CommonLogUtil.w(TAG, "Failed to send flush marker to channel")
            }
        }
    }
    
    // 检查是否已关闭（自身标记或通道已关闭）
    fun isClosed(): Boolean {
        // Also returns true when init failed, because that path closes the channel.
        return closed || dataChannel.isClosedForSend
    }
}
