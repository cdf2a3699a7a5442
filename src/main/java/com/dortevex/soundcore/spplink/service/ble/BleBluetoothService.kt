/*
 * Keeps one BLE connection object and one MmiDispatcher per MAC address, and routes traffic
 * between them. connect creates and registers both on the first call for an address. sendCommand
 * and sendOTACommand pass bytes to the stored connection. dispatch, which that connection calls
 * back as its BleDispatcher, forwards received data to the stored MmiDispatcher. Both maps are
 * read and changed only under the lock on bluetoothDeviceList, while the connect, disconnect and
 * write calls themselves run outside it.
 */
package com.dortevex.soundcore.spplink.service.ble

import com.dortevex.soundcore.spplink.service.link.MmiDispatcher
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.utils.LogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

class BleBluetoothService : BleDispatcher {

    companion object {
        private const val TAG = "BleBluetoothService"
        /**
         * Created on first access. Kotlin's default lazy is synchronized, so concurrent first
         * callers all get the same object.
         */
        val instance: BleBluetoothService by lazy {
            println("Initializing Singleton")
            BleBluetoothService()
        }
    }

    private val bluetoothDeviceList: HashMap<String, BleBluetoothImp> = HashMap()
    private val bluetoothDispatch: HashMap<String, MmiDispatcher> = HashMap()

    /**
     * Manually unregister device from BLE service
     */
    fun cleanupDevice(macAddress: String) {
        // Removes the address from both maps without calling bleDisconnect, unlike disconnect.
        synchronized(bluetoothDeviceList) {
            if (bluetoothDeviceList.containsKey(macAddress)) {
                LogUtil.i(TAG, "🧹 Cleaning up device from list: ${toLogSafeMac(macAddress)}")
                bluetoothDeviceList.remove(macAddress)
                bluetoothDispatch.remove(macAddress)
                LogUtil.i(TAG, "✅ Device removed from list: ${toLogSafeMac(macAddress)}")
            } else {
                LogUtil.w(TAG, "⚠️ Device not in list: ${toLogSafeMac(macAddress)}")
            }
        }
    }

    fun connect(
        macAddress: String,
        uuid: String,
        callback: OnSppConnectStateChangeListener?,
        dispatcher: MmiDispatcher
    ) {
        val deviceBleConnect = synchronized(bluetoothDeviceList) {
            var imp = bluetoothDeviceList[macAddress]
            // Only the first connect for an address stores a dispatcher. Later calls reuse the
            // existing connection and keep the earlier dispatcher, even if a different one is
            // passed in.
            if (imp == null) {
                LogUtil.i(
                    TAG,
                    "first connect device ${toLogSafeMac(macAddress)}, create connect imp"
                )

                imp = BleBluetoothImp().apply {
                    setBleDispatch(this@BleBluetoothService)
                }

                bluetoothDeviceList[macAddress] = imp
                bluetoothDispatch[macAddress] = dispatcher
            }
            imp
        }
        // The connect attempt runs after the lock is released, so other threads can use the maps
        // while it runs.
        deviceBleConnect?.bleConnect(macAddress, uuid, callback)
    }

    fun disconnect(macAddress: String) {
        val device = synchronized(bluetoothDeviceList) {
            // Both entries are removed before bleDisconnect, so data that arrives during teardown
            // is no longer dispatched, and new sends return -1.
            bluetoothDispatch.remove(macAddress)
            bluetoothDeviceList.remove(macAddress)
        }
        if (device != null) {
            LogUtil.i(TAG, "Disconnecting device: ${toLogSafeMac(macAddress)}")
            // Disconnect via BleBluetoothImp
            device.bleDisconnect()

            LogUtil.i(TAG, "Device removed from list: ${toLogSafeMac(macAddress)}")
        } else {
            LogUtil.w(TAG, "Device not found in list: ${toLogSafeMac(macAddress)}")
        }
    }

    override fun dispatch(macAddress: String, data: ByteArray, length: Int) {
        val mmiDispatcher = synchronized(bluetoothDeviceList) { bluetoothDispatch[macAddress] }
        if (mmiDispatcher != null) {
            mmiDispatcher.dispatch(data, length)
        }
    }

    fun sendCommand(macAddress: String, sData: ByteArray): Int {
        val bluetoothImp = synchronized(bluetoothDeviceList) { bluetoothDeviceList[macAddress] }
        if (bluetoothImp == null) {
            LogUtil.i(TAG, "device ${toLogSafeMac(macAddress)} is not connect, return")
            return -1
        }
        bluetoothImp.writeOrEnqueue(sData)
        // Returns the requested byte count whether the data was written at once or queued.
        return sData.size
    }

    /**
     * 发送OTA命令
     */
    fun sendOTACommand(macAddress: String, sData: ByteArray): Int {
        val bluetoothImp = synchronized(bluetoothDeviceList) { bluetoothDeviceList[macAddress] }
        if (bluetoothImp == null) {
            LogUtil.i(TAG, "[OTA] device ${toLogSafeMac(macAddress)} is not connect, return")
            return -1
        }
        bluetoothImp.writeOTAOrEnqueue(sData)
        return sData.size
    }
}
