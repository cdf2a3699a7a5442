/*
 * Streams byte chunks to a file on a background coroutine, batching them in a 32KB memory buffer
 * before handing them to PlatformFileWriter. Callers must call start() first; write() then queues
 * a private copy of each chunk on a channel, and close() ends the channel. The coroutine drains
 * every queued chunk, writes any partial buffer tail, then flushes and closes the file. After
 * that, close() cancels the scope and runs the caller's callback.
 */
package com.dortevex.soundcore.spplink.service.devicelog.file

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Coroutine-based streaming file writer
 **/
class StreamingFileWriter(
    private val filePath: String,
    bufferSize: Int = 512,
    private val channelCapacity: Int = 64,
) {

    /**
     * Replaced on every start(), so a channel closed by an earlier close() is never reused. With
     * DROP_OLDEST, a full queue of 64 discards its oldest chunk instead of blocking the sender.
     */
    private var channel = Channel<PooledData>(capacity = channelCapacity, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val pool = PooledDataPool(bufferSize, channelCapacity)

    private var platformWriter: PlatformFileWriter? = null
    private var scope: CoroutineScope? = null
    private var writerJob: Job? = null

    // memory buffer size
    private val memoryBufferSize = 32 * 1024 // 32KB

    /**
     * Start writer coroutine (launch in background)
     */
    fun start() {
        if (writerJob != null && writerJob!!.isActive) {
            CommonLogUtil.i(TAG, "Writer already running")
            return
        }

        // With SupervisorJob, a failure in the writer coroutine does not cancel the scope's parent
        // job.
        scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        channel = Channel(capacity = channelCapacity, onBufferOverflow = BufferOverflow.DROP_OLDEST)

        writerJob = scope!!.launch {
            CommonLogUtil.i(TAG, "Starting writer coroutine for file: $filePath")
            platformWriter = PlatformFileWriter(filePath)
            val memoryBuffer = ByteArray(memoryBufferSize)
            var bufferOffset = 0

            try {
                for (pooledData in channel) {
                    var srcOffset = 0
                    var remaining = pooledData.length

                    while (remaining > 0) {
                        // Splits chunks across buffer boundaries: with bufferOffset at 32000 and a
                        // 1000-byte chunk, 768 bytes fill the buffer and are flushed, and the
                        // other 232 start the next buffer.
                        val canWrite = minOf(remaining, memoryBufferSize - bufferOffset)
                        pooledData.buffer.copyInto(
                            destination = memoryBuffer,
                            destinationOffset = bufferOffset,
                            startIndex = srcOffset,
                            endIndex = srcOffset + canWrite
                        )
                        bufferOffset += canWrite
                        srcOffset += canWrite
                        remaining -= canWrite

                        if (bufferOffset >= memoryBufferSize) {
                            platformWriter?.write(memoryBuffer, 0, bufferOffset)
                            platformWriter?.flush()  // <- Write full buffer to file
                            CommonLogUtil.d( TAG,"Memory buffer full, wrote and flushed $bufferOffset bytes")
                            bufferOffset = 0
                        }
                    }

                    pool.recycle(pooledData)
                }

                // This runs only once the channel is closed and empty, so the last partial buffer
                // reaches the file.
                if (bufferOffset > 0) {
                    platformWriter?.write(memoryBuffer, 0, bufferOffset)
                    CommonLogUtil.d( TAG,"Wrote remaining $bufferOffset bytes from memory buffer")
                }

            } catch (e: Exception) {
                CommonLogUtil.e( TAG,"Writer coroutine encountered an error: $e")
            } finally {
                // This runs on error or cancellation too, so the file handle is always released.
                platformWriter?.flush()
                platformWriter?.close()
                pool.clear()
                platformWriter = null
                CommonLogUtil.i( TAG,"Writer Final completed")
            }

            CommonLogUtil.i(TAG, "Writer coroutine finished")
        }
    }

    /**
     * Write data to channel
     */
    fun write(bytes: ByteArray, length: Int) {
        // Writes made before start() or after shutdown are only logged and dropped.
        if (writerJob == null || !writerJob!!.isActive || scope == null || !scope!!.isActive) {
            CommonLogUtil.i(TAG, "Writer not started. Call start() first.")
            return
        }

        // Queued here, on the caller's thread, so chunks keep their order and a close right after
        // the last write still drains it; each chunk gets its own buffer of its own length.
        channel.trySend(PooledData(bytes.copyOf(length), length))
    }

    /**
     * Request close, completes when coroutine finishes
     */
    fun close(onClosed: (() -> Unit)? = null) {
        CommonLogUtil.i(TAG, "Closing writer...")

        // Closing the channel lets the loop drain the chunks already queued before it exits.
        channel.close()

        // If writerJob is null, onClosed is never invoked; if the job has already finished, the
        // handler runs immediately.
        writerJob?.invokeOnCompletion {
            writerJob = null
            scope?.cancel()
            scope = null

            CommonLogUtil.i(TAG, "Writer closed")
            onClosed?.invoke()
        }
    }

    /**
     * Whether the writer is active
     */
    fun isActive(): Boolean {
        // Applies the same checks that write() uses to accept data.
        return writerJob != null && writerJob!!.isActive && scope != null && scope!!.isActive
    }

    companion object {
        private const val TAG = "StreamingFileWriter"
    }
}
