/*
 * Recycles fixed-size PooledData buffers through a singly linked free list, guarded by a coroutine
 * Mutex so obtain and recycle can run from concurrent coroutines. obtain pops the head or
 * allocates a new buffer of bufferSize bytes. recycle pushes onto the head until maxPoolSize nodes
 * are held, then leaves the object unlinked.
 */
package com.dortevex.soundcore.spplink.service.devicelog.file

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PooledDataPool(
    private val bufferSize: Int,
    private val maxPoolSize: Int
) {
    companion object {
        private const val TAG = "PooledDataPool"
    }
    
    // 链表头节点
    private var poolHead: PooledData? = null
    private var poolSize: Int = 0
    private val mutex = Mutex()

    /**
     * 清空对象池，释放所有对象
     */
    suspend fun clear(): Unit = mutex.withLock {
        // Dropping the head releases the whole chain. Nodes already handed out are untouched.
        poolHead = null
        poolSize = 0
        CommonLogUtil.i(TAG, "Object pool cleared")
    }
    
    /**
     * 获取对象池当前大小
     */
    suspend fun getPoolSize(): Int = mutex.withLock {
        poolSize
    }

    /**
     * 获取一个可重用的对象，如果池为空则创建新对象
     */
    suspend fun obtain(): PooledData = mutex.withLock {
        if (poolHead != null) {
            val result = poolHead!!
            // 从链表头部移除对象
            poolHead = result.next
            poolSize--
            result.reset()
            CommonLogUtil.i(TAG, "Reused object from pool, remaining pool size: $poolSize")
            result
        } else {
            CommonLogUtil.i(TAG, "Created new object with buffer size: $bufferSize")
            PooledData(buffer = ByteArray(bufferSize))
        }
    }

    /**
     * 回收对象到池中
     */
    suspend fun recycle(data: PooledData): Unit = mutex.withLock {
        // Example: with maxPoolSize 4 and poolSize 4, a fifth recycled object is not linked, and
        // poolSize stays 4.
        if (poolSize < maxPoolSize) {
            data.reset()
            // 将对象添加到链表头部
            data.next = poolHead
            poolHead = data
            poolSize++
            CommonLogUtil.i(TAG, "Recycled object to pool, current pool size: $poolSize")
        } else {
            CommonLogUtil.w(TAG, "Pool full, discarding object. Current pool size: $poolSize")
        }
    }
}
