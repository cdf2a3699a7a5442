/*
 * Bridges SPP connect-state callbacks to the coroutine that waits on a D3200Device's
 * sppConnectCompletable. A connect completes it with success and a disconnect completes it with a
 * failure. Either callback then clears the field.
 */
package com.dortevex.soundcore.spplink.device

import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.utils.CommonLogUtil

/**
 * BT Channel 打开后等待 SPP 连接结果的监听器，
 * 根据连接状态完成 device 的 sppConnectCompletable 并将其置空。
 */
internal class BtChannelOpenedSppListener(
    private val device: D3200Device,
) : OnSppConnectStateChangeListener {
    override fun onSppConnected(macAddress: String?, deviceName: String?) {
        CommonLogUtil.i("SoundcoreDevice filedata", "✅ SPP link connected after BT channel opened")

        // 完成 Completable，通知等待的协程
        device.sppConnectCompletable?.complete(Result.success(Unit))
        // Clearing after completing means a repeated callback finds null and does nothing, so the
        // next wait needs a fresh completable set on the device.
        device.sppConnectCompletable = null
    }
    override fun onSppDisconnected(
        macAddress: String?,
        systemCode: Int?,
        systemMsg: String?
    ) {
        CommonLogUtil.w("SoundcoreDevice filedata", "❌ SPP link disconnected after BT channel opened")

        // 失败
        device.sppConnectCompletable?.complete(
            Result.failure(Exception("SPP link disconnected"))
        )
        device.sppConnectCompletable = null
    }
}
