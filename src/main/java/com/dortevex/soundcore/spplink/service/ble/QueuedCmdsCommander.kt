/*
 * FIFO buffer of outgoing command byte arrays. Commands are added with enqueueCmd and taken with
 * getNextCmd, which returns null when the queue is empty.
 */
package com.dortevex.soundcore.spplink.service.ble

import com.dortevex.soundcore.spplink.utils.LogUtil
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class QueuedCmdsCommander {

    companion object {
        private const val TAG = "QueuedCmdsCommander"
    }

    var isResponded = true
    private val cmds: BlockingQueue<ByteArray> = LinkedBlockingQueue()

    /**
     * 清空队列中的所有命令
     */
    fun clearQueue() {
        val clearCount = cmds.size
        cmds.clear()
        LogUtil.i(TAG, "Cleared $clearCount commands from queue")
    }

    /**
     * 入队命令，队列满时丢弃最旧的命令
     */
    fun enqueueCmd(cmd: ByteArray) {
        try {
            // 检查队列大小限制
            if (cmds.size >= 50) {
                LogUtil.w(TAG, "Command queue is full (${cmds.size}), dropping oldest command")
                cmds.poll() // 丢弃最旧的命令
            }
            // The queue is created without a capacity, so put does not wait here; the catch only
            // covers an interrupt.
            cmds.put(cmd)
            LogUtil.d(TAG, "Command enqueued, queue size: ${cmds.size}")
        } catch (e: InterruptedException) {
            LogUtil.e(TAG, "Failed to enqueue command: ${e.message}")
        }
    }

    fun getNextCmd(): ByteArray? {
        return if (cmds.isEmpty()) {
            null
        } else {
            cmds.remove()
        }
    }

    /**
     * 获取当前队列大小
     */
    fun getQueueSize(): Int {
        return cmds.size
    }

    /**
     * 检查队列是否为空
     */
    fun isQueueEmpty(): Boolean {
        return cmds.isEmpty()
    }
}
