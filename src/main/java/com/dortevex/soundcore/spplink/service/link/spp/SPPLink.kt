/*
 * Manages one serial-port-profile link to a device identified by MAC and UUID, using the lock,
 * connection flag, dispatcher and send settings inherited from BaseLink. connect() issues an
 * asynchronous connect, and its success callback sets mIsConnectOk and starts a read job on the
 * SPP receive thread. Off iOS, that job polls readCommand and passes each packet to the
 * dispatcher; on iOS, the MFi dispatcher registered in connect() delivers data instead.
 * sendCommand writes only while connected, and a write failure tears the link down. disconnect()
 * clears the flags and cancels the read job, while stopConnectedThread only ends the loop at its
 * next check.
 */
package com.dortevex.soundcore.spplink.service.link.spp

import com.dortevex.soundcore.spplink.connect
import com.dortevex.soundcore.spplink.disconnect
import com.dortevex.soundcore.spplink.logd
import com.dortevex.soundcore.spplink.platform
import com.dortevex.soundcore.spplink.readCommand
import com.dortevex.soundcore.spplink.registerMfiDispatcher
import com.dortevex.soundcore.spplink.sendCommand
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.service.link.BaseLink
import com.dortevex.soundcore.spplink.service.link.MmiDispatcher
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock


class SPPLink(uuid: String, mac: String, dispatcher: MmiDispatcher, bluetoothThreadManager: BluetoothThreadManager) : BaseLink(dispatcher,bluetoothThreadManager) {
    companion object{
        const val DEFAULT_SEND_NEXT_CMD_DELAY_TIME = 500
        const val TAG = "SppLink"
    }

    private var bufferSize = 1024
    var mMAC: String = mac
    var mUuid: String= uuid
    var mDeviceName: String? = null
    /**
     * Controls the read loop on the receive thread and is written from other threads, so it is
     * volatile so the loop sees a cleared value.
     */
    @Volatile
    var mmIsRunning: Boolean = false
    /**
     * Set true when a connect request is issued; set false by either callback or by disconnect().
     */
    var mIsConnecting: Boolean = false
    var buffer : ByteArray? = null



    var mSppStateListener: OnSppConnectStateChangeListener? = null
    private var readJob: Job? = null


    /**
     * Sets mmIsRunning before launching so the loop's first check passes; called from the
     * onSppConnected callback, after mIsConnectOk is already true.
     */
    private fun startJob() {
        mmIsRunning = true
        readJob = bluetoothThreadManager.launchOnSppReceiveThread {
            CommonLogUtil.i(TAG, "start spp read command job")
            
            // On iOS data arrives through the MFi dispatcher registered in connect(),
            // so the polling loop is skipped there.
            if (platform() == "iOS") {
                CommonLogUtil.i(TAG, "iOS MFi event-driven mode enabled, skipping polling loop")
                return@launchOnSppReceiveThread
            } else {
                // Other platforms poll readCommand()
                while (mmIsRunning) {
                    try {
                        // Leaves the loop as soon as the link is marked down, so a disconnect ends
                        // the job even though mmIsRunning stays true.
                        if (!mIsConnectOk) {
                            CommonLogUtil.w(
                                TAG,
                                "device is not connected, stop read command. mIsConnectOk:${mIsConnectOk}"
                            )
                            return@launchOnSppReceiveThread
                        }

                        if (!this.isActive) {
                            CommonLogUtil.w(TAG, "readJob is NOT active, stop read command.")
                            return@launchOnSppReceiveThread
                        }

                        val sData = readCommand(mMAC, mUuid)

                        // The link can drop or the job be cancelled while readCommand runs, so
                        // state is rechecked and a packet read at that point is dropped rather
                        // than dispatched.
                        if (!mIsConnectOk) {
                            CommonLogUtil.w(
                                TAG,
                                "device is not connected, ignore read command. mIsConnectOk:${mIsConnectOk}"
                            )
                            return@launchOnSppReceiveThread
                        }

                        if (!this.isActive) {
                            CommonLogUtil.w(TAG, "readJob is NOT active, ignore read command.")
                            return@launchOnSppReceiveThread
                        }

                        // A null read dispatches nothing and the loop polls again.
                        sData?.let {
                            logd(TAG, "read command from:${mMAC.toLogSafeMac()} size=${sData.size}")
                            dispatcher.dispatch(sData, sData.size)
                            
                            // 处理队列中的待发送操作
                            if (!ignoreNofity) {
                                checkQueuedActions()
                            }
                        }
                    } catch (e: Exception) {
                        // The exception is only logged, and the loop retries while mmIsRunning and
                        // mIsConnectOk hold.
                        CommonLogUtil.w(TAG, "deal command occur an error:${e.message}")
                    }
                } // end while
            }
            CommonLogUtil.i(TAG, "stop spp read command job")
        }
    }


    override suspend fun connect(): Boolean {
        CommonLogUtil.i(TAG, "start connect SPP ${mMAC.toLogSafeMac()} ")
        // Serializes connect calls while the request is issued; the callbacks below may run after
        // the lock is released.
        lock.withLock {

            // iOS：在连接前注册 MFi dispatcher，用于事件驱动的数据接收
            if (platform() == "iOS") {
                CommonLogUtil.i(TAG, "Registering MFi dispatcher for event-driven mode (mIsConnectOk=${mIsConnectOk})")
                registerMfiDispatcher(mMAC, dispatcher)
            }

            if (mIsConnectOk) {
                CommonLogUtil.i(TAG, "${mMAC.toLogSafeMac()} SPP already connect")
                return true
            }

            mIsConnecting = true

            connect(mMAC, mUuid, object : OnSppConnectStateChangeListener {
                override fun onSppConnected(macAddress: String?, deviceName: String?) {
                    CommonLogUtil.i(TAG, "connect ${mMAC.toLogSafeMac()} SPP result: true")
                    mIsConnectOk = true
                    mIsConnecting = false
                    startJob()
                    mSppStateListener?.onSppConnected(macAddress, deviceName)
                }

                override fun onSppDisconnected(
                    macAddress: String?,
                    systemCode: Int?,
                    systemMsg: String?
                ) {
                    CommonLogUtil.i(TAG, "connect ${mMAC.toLogSafeMac()} SPP result: false")
                    mIsConnectOk = false
                    mIsConnecting = false
                    mSppStateListener?.onSppDisconnected(macAddress, systemCode, systemMsg)
                }

            })
            // Reports only that the request was issued; the real outcome arrives through the
            // callbacks above.
            return true
        }

    }

    fun disconnect() {
        CommonLogUtil.w(TAG, "start disconnect SPP ${mMAC.toLogSafeMac()} ")
        // After this, the flags are cleared so a running read loop exits at its next check, and
        // the job is also cancelled; mmIsRunning is left unchanged.
        disconnect(mMAC, mUuid)
        mIsConnectOk = false
        mIsConnecting = false
        readJob?.cancel()
    }

    /**
     * Reports the stored mDeviceName, which stays null unless set from outside this class.
     */
    fun notifySppConnected() {
        CommonLogUtil.i(TAG, "notify spp connect ${mMAC.toLogSafeMac()} ${mDeviceName}")
        mSppStateListener?.onSppConnected(mMAC, mDeviceName)
    }

    fun notifySppDisconnected(mac: String?) {
        mSppStateListener?.onSppDisconnected(mac)
    }


    fun removeOnSppConnectStateChangeListener(listener: OnSppConnectStateChangeListener?) {
        // Clears the listener only when it is the one passed, or when null is passed.
        if (listener == null || mSppStateListener === listener) {
            mSppStateListener = null
        }
    }

    fun resetSendNextCmdDelayTime() {
        // Restores the 500 value held in DEFAULT_SEND_NEXT_CMD_DELAY_TIME.
        mSendNextCmdDelayTime = DEFAULT_SEND_NEXT_CMD_DELAY_TIME
    }

    /**
     * Returns the byte count on success (a 12-byte array gives 12), -2 when not connected, and -4
     * after a write exception, in which case disconnect() has already run.
     */
    override fun sendCommand(sData: ByteArray): Int {
        if (isConnected()) {
            try {
                // Interpolating a ByteArray logs its type and identity hash, not its contents.
                CommonLogUtil.i(TAG, "sendCommand ***** ${sData}")
                sendCommand(mMAC, mUuid, sData)
            } catch (e: Exception){
                CommonLogUtil.e(TAG, "sendCommand failed: ${e.message}")
                // 发送失败时断开连接，使 mIsConnectOk 变为 false
                disconnect()
                return -4  // -4: send exception, link has been disconnected
            }
            return sData.size
        }
        return -2
    }

    fun setOnSppConnectStateChangeListener(listener: OnSppConnectStateChangeListener?) {
        mSppStateListener = listener
    }

    fun setSendNextCmdDelayTime(time: Int) {
        mSendNextCmdDelayTime = time
    }

    fun stopConnectedThread(){
        // Neither cancels the job nor disconnects; the loop stops only when it next checks the
        // flag, after any readCommand in progress returns.
        mmIsRunning = false
    }
}
