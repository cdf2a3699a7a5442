/*
 * Holds one SPP link used for OTA traffic, addressed by MAC and UUID. connect starts the
 * connection under the shared lock. When the callback reports success, it marks the link
 * connected, starts a read loop on the OTA receive thread and relays the event to
 * mSppStateListener. The loop hands each incoming packet to the dispatcher and, unless
 * ignoreNofity is set, runs checkQueuedActions; it ends once mmIsRunning or mIsConnectOk turns
 * false. Sends go out only while connected, and failures are reported as negative codes.
 */
package com.dortevex.soundcore.spplink.service.link.spp

import com.dortevex.soundcore.spplink.connect
import com.dortevex.soundcore.spplink.disconnect
import com.dortevex.soundcore.spplink.readCommand
import com.dortevex.soundcore.spplink.sendCommand
import com.dortevex.soundcore.spplink.service.auth.utils.currentTimeMillis
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.service.link.BaseLink
import com.dortevex.soundcore.spplink.service.link.MmiDispatcher
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import kotlinx.coroutines.sync.withLock

class OtaSPPLink(uuid: String, mac: String, dispatcher: MmiDispatcher, bluetoothThreadManager: BluetoothThreadManager) : BaseLink(dispatcher, bluetoothThreadManager) {

    companion object {
        const val TAG = "OtaSPPLink"

        /**
         * This is the value that resetSendNextCmdDelayTime writes back into mSendNextCmdDelayTime.
         */
        const val DEFAULT_SEND_NEXT_CMD_DELAY_TIME = 500
    }

    var mUuid: String = uuid

    /**
     * Set to true at the start of connect. It is cleared when either callback fires or disconnect
     * is called.
     */
    var mIsConnecting: Boolean = false

    /**
     * Written by callers such as stopConnectedThread and read by the loop on the receive thread.
     * Volatile makes that write visible to the loop.
     */
    @Volatile
    var mmIsRunning: Boolean = false

    var buffer: ByteArray? = null

    var mSppStateListener: OnSppConnectStateChangeListener? = null

    var mMAC = mac
    var mDeviceName: String? = null

    /**
     * Time of the latest read, or 0 before the first one. It is used only to log the gap between
     * reads.
     */
    private var lastReadCommandTime = 0L

    // Reads incoming commands until stopped or the link drops
    private fun startJob() {
        mmIsRunning = true
        bluetoothThreadManager.launchOnOtaReceiveThread {
            CommonLogUtil.i(TAG, "start spp read command job")

            // Both exit conditions are checked only at the top of each pass. A stop or disconnect
            // therefore takes effect only after the current readCommand returns.
            while (mmIsRunning) {
                try {
                    if (!mIsConnectOk) {
                        CommonLogUtil.w(TAG, "ota spplink is disconnected ")
                        return@launchOnOtaReceiveThread
                    }
                  
                    if(lastReadCommandTime == 0L) {
                        CommonLogUtil.i(TAG, "first read new command from : ${mMAC.toLogSafeMac()}, ignoreNofity:${ignoreNofity}")
                    }else {
                        val diff = currentTimeMillis() - lastReadCommandTime
                        CommonLogUtil.i(TAG, "read new command from : ${mMAC.toLogSafeMac()}, last command read consume time $diff, ignoreNofity:${ignoreNofity}")
                    }
                    val data = readCommand(mMAC, mUuid)
                    lastReadCommandTime = currentTimeMillis()
                    if (data != null) {
                        dispatcher.dispatch(data, data.size)
                        if(!ignoreNofity) checkQueuedActions()
                    } else {
                        CommonLogUtil.w(TAG, "ota spp read command is null")
                    }
                } catch (e: Exception) {
                    CommonLogUtil.w(TAG, "deal command occur an error:${e.message}")
                    // An exception does not end the job. It is logged, and the next pass checks
                    // the exit conditions again.
                    continue
                }
            }

            CommonLogUtil.i(TAG, "stop spp read command job")
        }
    }

    /**
     * Returns true both when already connected and once the connection has been started. The
     * actual outcome arrives through the callback.
     */
    override suspend fun connect(): Boolean {
        CommonLogUtil.i(TAG, "start connect ota SPP $mMAC ")
        lock.withLock {
            if (mIsConnectOk) {
                CommonLogUtil.i(TAG, "$mMAC SPP already connect")
                return true
            }

            mIsConnecting = true

            connect(
                mMAC, mUuid,
                object : OnSppConnectStateChangeListener {
                    override fun onSppConnected(mac: String?, deviceName: String?) {
                        CommonLogUtil.i(TAG, "connect ${mMAC} SPP result: true")
                        mIsConnectOk = true
                        mIsConnecting = false
                        // The loop is started only after mIsConnectOk is set, because the loop
                        // returns on its first pass if the flag is false.
                        startJob()

                        mSppStateListener?.onSppConnected(mac, deviceName)
                    }

                    override fun onSppDisconnected(mac: String?, code: Int?, msg: String?) {
                        CommonLogUtil.i(TAG, "connect ${mMAC} SPP result: false")
                        mIsConnectOk = false
                        mIsConnecting = false
                        mSppStateListener?.onSppDisconnected(mac, code, msg)
                    }

                }
            )
            return true
        }
    }

    /**
     * Clearing mIsConnectOk here also ends the read loop at its next pass, without calling
     * stopConnectedThread.
     */
    fun disconnect() {
        CommonLogUtil.w(TAG, "start disconnect SPP ${mMAC} ")
        disconnect(mMAC, mUuid)
        mIsConnectOk = false
        mIsConnecting = false
    }

    fun notifySppConnected() {
        CommonLogUtil.i(TAG, "notify spp connect $mMAC $mDeviceName")
        mSppStateListener?.onSppConnected(mMAC, mDeviceName)
    }

    /**
     * Forwards only the MAC; no code or msg is passed on.
     */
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
        mSendNextCmdDelayTime = DEFAULT_SEND_NEXT_CMD_DELAY_TIME
    }

    /**
     * Returns sData.size on success and -2 when not connected. If the write throws, it disconnects
     * the link, which also stops the read loop, and returns -4.
     */
    override fun sendCommand(sData: ByteArray): Int {
        if (isConnected()) {
            try {
                sendCommand(mMAC, mUuid, sData)
                return sData.size
            } catch (e: Exception) {
                CommonLogUtil.e(TAG, "send command error ${e.message}")
                disconnect()
                return -4
            }
        } else {
            CommonLogUtil.e(TAG, "send command error, device is not connected")
            return -2
        }
    }

    /**
     * Nothing is queued. While disconnected the command is dropped; otherwise it is framed and
     * sent at once, and the status code is ignored.
     */
    override fun sendOrEnqueue(cmd: ByteArray, data: ByteArray?) {
        if(!isConnected()) {
            CommonLogUtil.w(TAG, "Device not connected, dropping command")
            return
        }
        
        val command = assemblyCommand(cmd, data)
        try {
            sendCommand(command)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Error sending command: $e")
        }
    }

    fun setSendNextCmdDelayTime(time: Int) {
        mSendNextCmdDelayTime = time
    }

    /**
     * Only clears the flag, leaving mIsConnectOk unchanged. The loop stops at its next check.
     */
    fun stopConnectedThread() {
        mmIsRunning = false
    }

    fun setOnSppConnectStateChangeListener(listener: OnSppConnectStateChangeListener?) {
        mSppStateListener = listener
    }
}
