/*
 * Starts the offline transfer of the next queued audio file of a D3200Device, after an optional
 * delay. The checks and queue changes run under the device's mLock, so they do not interleave with
 * other holders of that lock. It returns early while a realtime transfer runs or is pending, or
 * while the recording status is not 1. An empty queue instead clears the transferring flag.
 */
package com.dortevex.soundcore.spplink.device

import com.dortevex.soundcore.spplink.getReceivedSn
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun D3200Device.startTransferJob(delayMs: Long) {
    if (delayMs > 0) {
        delay(delayMs)
    }
    mLock.withLock {
        // ✅ 条件 1：实时传输中不启动离线传输
        val isRealtimeTransferring = mIsRealtimeTransferring.value
        // ✅ 条件 2
        val isPendingRealtimeStart = pendingRealtimeStart
        // ✅ 条件 3：录音中不启动离线传输
        val isRecordingNotStopped = mCurrentRecordingStatus != 1

        if (isRealtimeTransferring || isPendingRealtimeStart || isRecordingNotStopped) {
            CommonLogUtil.w(
                "SoundcoreDevice filedata",
                "⚠️ stop pending tranfer job, mIsRealtimeTransferring:$isRealtimeTransferring, " +
                        "pendingRealtimeStart:$isPendingRealtimeStart, mCurrentRecordingStatus:$mCurrentRecordingStatus"
            )
            return
        }

        if (mFileList.isEmpty()) {
            // 没有文件了，重置传输中的状态
            mAudioMessageDispatch.setIsTransferring(false)
            CommonLogUtil.i("SoundcoreDevice filedata", "no more file need to transfer")
            return
        }

        // When not connected, the queue is left untouched, so the file is still first in line for
        // the next call.
        if (!isConnectedTransfer()) {
            return
        }

        // 拿到要传输的音频文件
        mCurrentSyncAudioFile = mFileList[0]
        // 从要传输的音频列表中踢出
        mFileList.removeAt(0)

        // Each call consumes at most one file: a queue [a, b] makes a current and leaves [b].
        if (mCurrentSyncAudioFile != null) {

            CommonLogUtil.i(
                "SoundcoreDevice filedata",
                "start transfer audio file: $mCurrentSyncAudioFile"
            )
            // The expected size comes from the value getReceivedSn derives from the file path. The
            // timeout is armed before transport starts at offset 0.
            val recordingSn = getReceivedSn(getFilePath(mCurrentSyncAudioFile!!))
            mCurrentSyncFileTransferSize = CommonUtils.getAppendIdFileSize(recordingSn).toInt()
            CommonLogUtil.i("SoundcoreDevice filedata", "mCurrentSyncFileTransferSize: $mCurrentSyncFileTransferSize")
            startSyncOfflineFileTimeout()
            mAudioManager.startTransportAudioFile(
                mCurrentSyncAudioFile!!,
                getFilePath(mCurrentSyncAudioFile!!),
                0,
            )
        } else {
            CommonLogUtil.e(
                "SoundcoreDevice filedata", "mCurrentSyncAudioFile is null, cannot start transfer"
            )
        }
    }
}
