/*
 * Waits up to 30 seconds for an SPP connect result, then runs the given transfer. The transfer
 * runs whether the connection succeeded, failed or timed out, unless the completable was cancelled
 * or the calling coroutine is no longer active.
 */
package com.dortevex.soundcore.spplink.device

import com.dortevex.soundcore.spplink.utils.CommonLogUtil

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

/**
 * 异步等待条件后执行传输
 * timeout后除非 Completable 被取消，否则都执行，确保传输不会无限阻塞
 */
internal suspend fun D3200Device.startTransferWithCondition(
    completable: CompletableDeferred<Result<Unit>>,
    executeTransfer: () -> Unit,
) {
    try {
        // ✅ 等待 Completable，timeout 30 秒
        val connectionResult = withTimeout(30_000) {
            completable.await()
        }

        // 检查连接结果
        if (connectionResult.isSuccess) {
            CommonLogUtil.i("SoundcoreDevice filedata", "✅ SPP connection succeeded")
        } else {
            CommonLogUtil.w("SoundcoreDevice filedata", "❌ SPP connection failed, cannot start transfer")
        }
    } catch (e: Exception) {
        CommonLogUtil.e("SoundcoreDevice filedata", "❌ Error waiting for SPP connection: ${e.message}")
        // A timeout raises TimeoutCancellationException, which is caught here. ensureActive
        // rethrows only if the caller itself was cancelled; finally still runs in that case but
        // skips the transfer.
        currentCoroutineContext().ensureActive()
    } finally {
        CommonLogUtil.i("SoundcoreDevice filedata", "🔍 Completable status - isCancelled: ${completable.isCancelled}, isCompleted: ${completable.isCompleted}, isActive: ${completable.isActive}")
        // 如果 Completable 被取消,不执行传输
        if (!completable.isCancelled && currentCoroutineContext().isActive) {
            executeTransfer()
        } else {
            CommonLogUtil.w("SoundcoreDevice filedata", "⚠️ Completable was cancelled, skipping executeTransfer()")
        }

        // 只在 Completable 未完成时清理资源
        // 如果已完成/已取消/已失败(completeExceptionally),则跳过
        if (!completable.isCompleted) {
            CommonLogUtil.w("SoundcoreDevice filedata", "⚠️ Completable not completed, cancelling and cleaning up")
            completable.cancel()
            // After a timeout the completable is still pending, so it is cancelled. It is dropped
            // from the device only if the device's field still equals it, which leaves a newer
            // completable in place.
            if (sppConnectCompletable == completable) {
                sppConnectCompletable = null
            }
        }
    }
}
