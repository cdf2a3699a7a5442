/*
 * Frames outgoing command packets and queues them for a Bluetooth link whose connect and
 * sendCommand the subclass supplies. Callers pass a header and optional payload to sendOrEnqueue
 * or sendCommandDelay. assemblyCommand builds the frame, with or without a checksum depending on
 * hasCheckSum, and a coroutine on the send thread puts the frame on an unbounded channel.
 * checkQueuedActions takes one frame off the channel, waits a pacing delay and hands the frame to
 * sendCommand. With ignoreNofity set, each enqueue attempt triggers one such send at once;
 * otherwise frames wait until checkQueuedActions is called.
 */
package com.dortevex.soundcore.spplink.service.link

import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

abstract class BaseLink(
    val dispatcher: MmiDispatcher,
    val bluetoothThreadManager: BluetoothThreadManager
) {
    val lockObject = Object()
    var mIsConnectOk = false
    /**
     * Unlimited capacity, so trySend fails only after the channel is closed; frames stay in
     * enqueue order until checkQueuedActions receives them.
     */
    val mCommandChannel = Channel<ByteArray>(Channel.UNLIMITED)
    val lock = Mutex()
    var ignoreNofity = false
    /**
     * Milliseconds to wait before each queued send while ignoreNofity is off; while it is on,
     * checkQueuedActions waits a fixed 50 ms instead.
     */
    var mSendNextCmdDelayTime = 500
    @Transient
    private var hasCheckSum = true
    val LENGTH_COUNT = 2
    val CHECKSUM_COUNT = 1

    fun setIgnoreNotify(value: Boolean) {
        ignoreNofity = value;
    }

    fun setHasCheckSum(value: Boolean) {
        hasCheckSum = value;
    }

    fun getHasCheckSum(): Boolean = hasCheckSum

    abstract suspend fun connect(): Boolean
    abstract fun sendCommand(sData: ByteArray): Int

    private fun commandDataHasCheckSum(commandHeader: ByteArray?, data: ByteArray?): ByteArray {
        if (commandHeader == null) {
            throw IllegalArgumentException("commandHeader cannot be null");
        }

        val length = if (data != null) data.size else 0;
        // The length field counts the header, its own two bytes, the payload and one checksum
        // byte. For example, a 5-byte header and a 3-byte payload give 11, while the buffer built
        // here is 10 bytes and leaves out the checksum byte.
        val packetLength = commandHeader.size + LENGTH_COUNT + length + CHECKSUM_COUNT;
        val packet = ByteArray(packetLength - CHECKSUM_COUNT)
        CommonUtils.arraycopy(commandHeader, 0, packet, 0, commandHeader.size)
        val pkgLength = CommonUtils.intToByteArray(packetLength)

        // Total packet length (including checksum), low byte first
        packet[commandHeader.size] = pkgLength[3]
        packet[commandHeader.size + 1] = pkgLength[2]

        if (data != null) {
            CommonUtils.arraycopy(data, 0, packet, commandHeader.size + 2, data.size)
        }
        return CommonUtils.getWithCheckSumData(packet);
    }

    private fun commandDataNoCheckSum(commandHeader: ByteArray?, data: ByteArray?): ByteArray {
        if (commandHeader == null) {
            throw IllegalArgumentException("commandHeader cannot be null");
        }

        // With no payload the header is returned unchanged, with no length field added.
        if (data == null) {
            return commandHeader
        }

        // This length counts the header, the two length bytes and the payload, with no checksum
        // byte; for example, 300 splits into low 44 and high 1, stored low byte first.
        val packetLength = commandHeader.size + 2 + data.size;
        val packet = ByteArray(packetLength)
        CommonUtils.arraycopy(commandHeader, 0, packet, 0, commandHeader.size)

        val hight = packetLength / 256
        val low = packetLength % 256

        packet[commandHeader.size] = low.toByte()
        packet[commandHeader.size + 1] = hight.toByte()
        CommonUtils.arraycopy(data, 0, packet, commandHeader.size + 2, data.size)
        return packet;
    }

    fun assemblyCommand(commandHeader: ByteArray, data: ByteArray?): ByteArray {
        // 命令数据流
        return if (hasCheckSum)
            commandDataHasCheckSum(commandHeader, data)
        else
            commandDataNoCheckSum(commandHeader, data)
    }

    /**
     * Commands are silently dropped while disconnected or once the command channel is closed.
     */
    open fun sendOrEnqueue(cmd: ByteArray, data: ByteArray?) {
        if (!isConnected()) {
            CommonLogUtil.w(TAG, "Device not connected, dropping command")
            return
        }
        if (mCommandChannel.isClosedForSend) {
            CommonLogUtil.w(TAG, "Command channel is closed, cannot send command")
            return
        }
        // The frame is built on the caller's thread; only the enqueue runs on the send thread.
        val nextCommandToSend: ByteArray = assemblyCommand(cmd, data)
        bluetoothThreadManager.launchOnSendThread {
            try {
                val result = mCommandChannel.trySend(nextCommandToSend)
                if (!result.isSuccess) {
                    CommonLogUtil.w(TAG, "Failed to enqueue command, channel may be full")
                }
                // This runs whether or not the enqueue succeeded; if nothing is queued, receive
                // then suspends.
                if (ignoreNofity) {
                    sendNextCmdIgnoreNotify()
                }
            } catch (e: Exception) {
                CommonLogUtil.e(TAG, "Error enqueueing command: ${e.message}")
            }
        }
    }

    fun clearMmiQueue() {
        // The loop ends when the channel is empty or closed.
        synchronized(lockObject) {
            // Drop every buffered command; the channel stays open for later commands.
            while (mCommandChannel.tryReceive().isSuccess) {
            }
        }
    }

    fun isConnected(): Boolean {
        return mIsConnectOk
    }

    fun sendCommandDelay(cmd: ByteArray, delayTime: Long) {
        if (!isConnected()) {
            return
        }
        val nextCommandToSend: ByteArray = assemblyCommand(cmd, null)
        bluetoothThreadManager.launchOnSendThread {
            delay(delayTime)
            // This uses a suspending send, unlike the trySend in sendOrEnqueue; because the
            // channel is unlimited, it never waits for space.
            mCommandChannel.send(nextCommandToSend)
        }
    }

    suspend fun sendNextCmdIgnoreNotify() {
        checkQueuedActions()
    }

    suspend fun checkQueuedActions() {
        try {
            CommonLogUtil.d(TAG, "Waiting for command in mCommandChannel")
            // Suspends until a frame is available; each call sends at most one frame, and errors,
            // including a closed channel, are caught and logged below.
            val nextCmd = mCommandChannel.receive()
            val delayTime = if (ignoreNofity) 50L else mSendNextCmdDelayTime.toLong()
            CommonLogUtil.d(TAG, "Delaying ${delayTime}ms before sending next command")
            delay(delayTime)
            if (nextCmd != null) {
                CommonLogUtil.d(TAG, "Sending command of ${nextCmd.size} bytes")
                sendCommand(nextCmd)
            } else {
                CommonLogUtil.e(TAG, "nextCmd is null, cannot send command")
            }
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Error in checkQueuedActions: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BaseLink"
        const val MAX_COMMAND_QUEUE_SIZE = 100
    }
}
