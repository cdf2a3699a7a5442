/*
 * Wraps one BLE device, addressed by MAC and UUID, as a BaseLink. connect goes through connectBle
 * under the shared lock, and the callback it registers keeps mIsConnectOk in step and relays each
 * state change to the listener set through setOnSppConnectStateChangeListener. Outgoing commands
 * are framed by the base class and written straight out with sendBleCommand, without any queue.
 */
package com.dortevex.soundcore.spplink.service.link.ble

import com.dortevex.soundcore.spplink.connectBle
import com.dortevex.soundcore.spplink.disconnectBle
import com.dortevex.soundcore.spplink.sendBleCommand
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.service.link.BaseLink
import com.dortevex.soundcore.spplink.service.link.MmiDispatcher
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import kotlinx.coroutines.sync.withLock

class BleLink(uuid: String, mac: String, dispatcher: MmiDispatcher, bluetoothThreadManager: BluetoothThreadManager): BaseLink(dispatcher, bluetoothThreadManager) {

    companion object {
        const val TAG = "BleLink"
    }

    var mUuid: String = uuid

    /**
     * Receives the relayed connect and disconnect events. While it is null, those events only
     * update mIsConnectOk.
     */
    private var mListener: OnSppConnectStateChangeListener? = null

    var mMAC = mac

    /**
     * Returns true at once when already connected. Otherwise it starts the connection and returns
     * true on that path too, so the real outcome is known only from the callback. The check and
     * the connectBle call run under lock, so concurrent connect calls take turns.
     */
    override suspend fun connect(): Boolean {
        CommonLogUtil.i(TAG, "start connect BLE ${mMAC.toLogSafeMac()} ")
        lock.withLock {
            if(mIsConnectOk) {
                CommonLogUtil.i(TAG, "${mMAC.toLogSafeMac()} ble already connect")
                return true
            }

            connectBle(mMAC, mUuid, object : OnSppConnectStateChangeListener {
                override fun onSppConnected(mac: String?, deviceName: String?) {
                    CommonLogUtil.i(TAG, "connect ${mMAC.toLogSafeMac()} BLE result: true")
                    mIsConnectOk = true
                    mListener?.onSppConnected(mac, deviceName)
                }

                override fun onSppDisconnected(mac: String?, code: Int?, msg: String?) {
                    CommonLogUtil.i(TAG, "connect ${mMAC.toLogSafeMac()} BLE result: false")
                    mIsConnectOk = false
                    mListener?.onSppDisconnected(mac, code, msg)
                }

            }, dispatcher)
            return true
        }
    }

    /**
     * Only asks the stack to disconnect. This class changes mIsConnectOk only inside the connect
     * callback, so the flag is not cleared here.
     */
    fun disconnect() {
        CommonLogUtil.w(TAG, "start disconnect BLE ${mMAC.toLogSafeMac()} ")
        disconnectBle(mMAC)
    }

    /**
     * Returns whatever sendBleCommand reports for this MAC. No connection check is made first.
     */
    override fun sendCommand(sData: ByteArray): Int {
       return sendBleCommand(mMAC, sData)
    }

    /**
     * Frames cmd and data with assemblyCommand and sends the result right away. The send result is
     * not used.
     */
    override fun sendOrEnqueue(cmd: ByteArray, data: ByteArray?) {
        sendCommand(assemblyCommand(cmd, data))
    }

    fun setOnSppConnectStateChangeListener(listener: OnSppConnectStateChangeListener) {
        mListener = listener
    }


}
