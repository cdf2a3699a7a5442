/*
 * Keeps SPP (RFCOMM) connections in a singleton, with one SBluetoothDevice record per
 * address-and-UUID pair held in a map. connect creates or reuses a record, opens an insecure
 * RFCOMM socket and stores the socket's streams. readCommand and sendCommand look the record up
 * and use those streams, and disconnect closes everything and drops the record. connect and
 * disconnect share one lock, reads and sends each have their own, and the map is guarded by its
 * own monitor. An I/O failure in a read or send calls disconnect, so callers must connect again
 * before sending more traffic.
 */
package com.dortevex.soundcore.spplink.service.spp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.text.TextUtils

import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.service.model.SBluetoothDevice
import com.dortevex.soundcore.spplink.service.permission.BluetoothPermissionManager
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import com.dortevex.soundcore.spplink.utils.LogUtil

import java.io.IOException
import java.util.UUID

/**
 * 管理SPP蓝牙连接
 */
class SBluetoothService {

    companion object {
        const val TAG = "SBluetoothService"
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first accesses still create a
         * single instance; the print runs only on that first access.
         */
        val instance: SBluetoothService by lazy {
            println("Initializing Singleton")
            SBluetoothService()
        }
    }

    /** Bluetooth device info set. */
    private val bluetoothDeviceList: HashMap<String, SBluetoothDevice> = HashMap()

    /** SPP configuration class */
    private var sppConfig: SppConfig = SppConfig()

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is why connect checks
     * for null before using it.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Separate locks let a send go ahead while another thread is blocked in a read, and connect
     * and disconnect are serialized against each other through connectLock.
     */
    private val sendLock = Any()
    private val readLock = Any()
    private val connectLock = Any()

    /**
     * 生成复合键，确保每个地址+uuid组合的唯一性
     * @param address 蓝牙设备地址
     * @param uuid 服务UUID
     * @return 复合键字符串
     */
    private fun generateCompositeKey(address: String, uuid: String): String {
        // Example: address X and uuid Y give the key X_Y, so two services on one device get
        // separate records and separate sockets.
        return "${address}_${uuid}"
    }

    /**
     * A failure to close is only logged, and the field is cleared either way so later code sees no
     * socket.
     */
    private fun closeSocket(device: SBluetoothDevice) {
        try {
            device.mbsSocket?.close()
        } catch (e: IOException) {
            LogUtil.w(TAG, "close socket error: " + e.message)
        }
        device.mbsSocket = null
    }

    /**
     * 连接设备
     */
    @SuppressLint("MissingPermission")
    fun connect(
        address: String,
        uuid: String,
        callback: OnSppConnectStateChangeListener?
    ): Boolean {
        // The lock is held for the whole attempt, including the blocking socket connect, so any
        // disconnect call waits until this method returns.
        synchronized(connectLock) {
            LogUtil.i(TAG, "start connect spp " + address.toLogSafeMac() + " " + uuid)

            if (BluetoothPermissionManager.checkConnectPermission()) {
                if (TextUtils.isEmpty(address)) {
                    LogUtil.e(TAG, "address is null")
                    callback?.onSppDisconnected(address)
                    return false
                }

                // Each early exit reports onSppDisconnected to the caller's callback and returns
                // false without touching the map.
                if ((mBluetoothAdapter == null) or (mBluetoothAdapter?.isEnabled == false)) {
                    LogUtil.e(TAG, "mBluetoothAdapter isEnabled : false or null")
                    callback?.onSppDisconnected(address)
                    return false
                }

                if (mBluetoothAdapter?.isEnabled == true) {
                    if (TextUtils.isEmpty(uuid)) {
                        LogUtil.e(TAG, "uuid is null")
                        callback?.onSppDisconnected(address)
                        return false
                    }

                    val compositeKey = generateCompositeKey(address, uuid)
                    var ssBluetoothDevice = synchronized(bluetoothDeviceList) { bluetoothDeviceList[compositeKey] }
                    var btDev: BluetoothDevice? = null

                    // The stored callback is set only on this first-connect path, so on a
                    // reconnect the callback passed in gets this call's results while disconnect
                    // still notifies the first one.
                    if (ssBluetoothDevice == null) {
                        LogUtil.e(TAG, "first connect, create bluetoothDevice")
                        btDev = mBluetoothAdapter?.getRemoteDevice(address)
                        ssBluetoothDevice = SBluetoothDevice(sppConfig).apply {
                            mMAC = address
                            mUuid = uuid
                            bluetoothDevice = btDev
                            deviceName = btDev?.name
                        }

                        ssBluetoothDevice.callback = callback
                        synchronized(bluetoothDeviceList) { bluetoothDeviceList[compositeKey] = ssBluetoothDevice }
                    } else {
                        LogUtil.e(TAG, "already connected, get old bluetoothDevice")
                        btDev = ssBluetoothDevice.bluetoothDevice
                        // On reconnect, the old socket is closed and the streams are cleared
                        // before a new socket is built, so the stale socket is not left open.
                        closeSocket(ssBluetoothDevice)
                        ssBluetoothDevice.mIsConnectOk = false
                        ssBluetoothDevice.mInStream = null
                        ssBluetoothDevice.mOutStream = null
                    }

                    try {
                        val deviceUUID = UUID.fromString(uuid)
                        // The insecure variant does not require an authenticated link key.
                        ssBluetoothDevice.mbsSocket = btDev?.createInsecureRfcommSocketToServiceRecord(deviceUUID)
                        if (ssBluetoothDevice.mbsSocket == null) {
                            LogUtil.e(TAG, "create socket error")
                            // disconnect re-enters connectLock, which works because JVM monitors
                            // are reentrant; it removes the record and notifies the stored
                            // callback.
                            disconnect(address, uuid)
                            return false
                        }

                        // This call blocks until the remote side accepts or an IOException is
                        // thrown; the streams and the connected flag are set only after success,
                        // and readCommand and sendCommand check that flag.
                        ssBluetoothDevice.mbsSocket?.connect()
                        ssBluetoothDevice.mOutStream = ssBluetoothDevice.mbsSocket?.outputStream
                        ssBluetoothDevice.mInStream = ssBluetoothDevice.mbsSocket?.inputStream
                        ssBluetoothDevice.mIsConnectOk = true
                        LogUtil.i(TAG, "spp connected, " + address.toLogSafeMac() + " " + uuid)

                        callback?.onSppConnected(address, "")

                        return true

                    } catch (ex: IOException) {
                        LogUtil.w(TAG, "spp connect exception: " + ex.message)
                        // The record stays in the map without a socket, so the next connect for
                        // this key takes the reuse path.
                        closeSocket(ssBluetoothDevice)
                        callback?.onSppDisconnected(address, null, ex.message)
                        return false
                    }
                }
            } else {
                LogUtil.e(TAG, "Connect permission not granted, need BLUETOOTH_CONNECT (Android 12+)")
                callback?.onSppDisconnected(address)
            }
        }

        // Reached after the missing-permission branch.
        return false
    }

    /**
     * 断开设备
     */
    fun disconnect(macAddress: String, uuid: String) {
        // Sharing connectLock with connect means a socket cannot be torn down while it is still
        // connecting.
        synchronized(connectLock) {
            // 使用复合键来查找设备
            val compositeKey = generateCompositeKey(macAddress, uuid)
            LogUtil.w(TAG, "start disconnect " + macAddress.toLogSafeMac() + ", uuid: " + uuid)

            val ssBluetoothDevice = synchronized(bluetoothDeviceList) { bluetoothDeviceList[compositeKey] }
            if (ssBluetoothDevice != null) {
                ssBluetoothDevice.mIsConnecting = false
                ssBluetoothDevice.mIsConnectOk = false
                // The callback fires before the streams close, so listeners hear of the disconnect
                // even if closing fails.
                ssBluetoothDevice.callback?.onSppDisconnected(macAddress)

                try {
                    // Closing these aborts any read blocked on the socket; that read then throws
                    // in readCommand, whose own disconnect call finds no record and only logs.
                    if (ssBluetoothDevice.mInStream != null) {
                        ssBluetoothDevice.mInStream?.close()
                        ssBluetoothDevice.mInStream = null
                    }

                    if (ssBluetoothDevice.mOutStream != null) {
                        ssBluetoothDevice.mOutStream?.close()
                        ssBluetoothDevice.mOutStream = null
                    }

                    if (ssBluetoothDevice.mbsSocket != null) {
                        ssBluetoothDevice.mbsSocket?.close()
                        ssBluetoothDevice.mbsSocket = null
                    }
                } catch (es: Exception) {
                    LogUtil.w(TAG, "disconnect error:" + es.message)
                } finally {
                    ssBluetoothDevice.mInStream = null
                    ssBluetoothDevice.mOutStream = null
                    ssBluetoothDevice.mbsSocket = null
                    // Removal runs in finally, so even a failed close leaves no record and the
                    // next connect builds a new one.
                    synchronized(bluetoothDeviceList) { this.bluetoothDeviceList.remove(compositeKey) }
                    LogUtil.i(TAG, "disconnect finished, remove $ssBluetoothDevice successfully")
                }
            } else {
                LogUtil.w(
                    TAG,
                    "disconnect error, can not found " + macAddress.toLogSafeMac() +
                            " (uuid: " + uuid + ") in bluetoothDeviceList, bluetoothDeviceList size = " + bluetoothDeviceList.size
                )
            }
        }
    }

    /**
     * 读取命令
     * @return Read the response data and return the data byte array. If it fails, return null
     */
    fun readCommand(macAddress: String, uuid: String): ByteArray? {
        // The read inside blocks until data arrives or the stream fails, and readLock stays held
        // the whole time.
        synchronized(readLock) {
            val compositeKey = generateCompositeKey(macAddress, uuid)
            val ssBluetoothDevice = synchronized(bluetoothDeviceList) { bluetoothDeviceList[compositeKey] }
            if (ssBluetoothDevice != null) {
                return if (ssBluetoothDevice.mIsConnectOk) {
                    try {
                        var dataLength: Int = 0
                        if (ssBluetoothDevice.mInStream != null) {
                            // A single read returns whatever bytes are available, up to the buffer
                            // length, and returns -1 at end of stream.
                            dataLength = ssBluetoothDevice.mInStream!!.read(ssBluetoothDevice.buffer)
                        }

                        // Example: a 12-byte read returns a new 12-byte copy, so the shared buffer
                        // can be reused; a result of 0 or -1 returns null without disconnecting.
                        if (dataLength > 0) {
                            val result: ByteArray = ByteArray(dataLength)
                            System.arraycopy(ssBluetoothDevice.buffer, 0, result, 0, dataLength)
                            result
                        } else {
                            LogUtil.w(
                                TAG,
                                "$macAddress (uuid: $uuid) read command length error, length:$dataLength"
                            )
                            null
                        }
                    } catch (e: Exception) {
                        LogUtil.w(TAG, "readCommand error" + e.message)
                        // Any read failure tears the link down, so the caller must connect again.
                        this.disconnect(macAddress, uuid)
                        null
                    }
                } else {
                    LogUtil.w(
                        TAG,
                        "readCommand error, device " + macAddress.toLogSafeMac() + " (uuid: " + uuid + ") is not connected"
                    )
                    null
                }
            } else {
                LogUtil.w(
                    TAG,
                    "readCommand error, can not found " + macAddress.toLogSafeMac() + " (uuid: " + uuid + ") in bluetoothDeviceList, bluetoothDeviceList size = " + bluetoothDeviceList.size
                )
            }
        }

        // Reached when the key is not in the map.
        return null
    }

    /**
     * 发送命令
     */
    fun sendCommand(macAddress: String, uuid: String, sData: ByteArray): Int {
        // sendLock ensures that bytes from two concurrent sends never interleave on the stream.
        synchronized(sendLock) {
            val compositeKey = generateCompositeKey(macAddress, uuid)
            val ssBluetoothDevice = synchronized(bluetoothDeviceList) { bluetoothDeviceList[compositeKey] }
            // Returns the byte count on success, -1 when no record exists, -2 when not connected,
            // and -4 when the write or flush failed and the link was torn down.
            if (ssBluetoothDevice != null) {
                if (ssBluetoothDevice.mIsConnectOk) {
                    try {
                        if (ssBluetoothDevice.mOutStream != null) {
                            ssBluetoothDevice.mOutStream!!.write(sData)
                        }

                        if (ssBluetoothDevice.mOutStream != null) {
                            ssBluetoothDevice.mOutStream!!.flush()
                        }

                        // An empty array returns 0.
                        return sData.size
                    } catch (e: Exception) {
                        LogUtil.w(TAG, "sendCommand error" + e.message)
                        this.disconnect(macAddress, uuid)
                        return -4
                    }
                } else {
                    LogUtil.w(
                        TAG,
                        "sendCommand error, device " + macAddress.toLogSafeMac() + " (uuid: " + uuid + ") is not connected"
                    )
                    return -2
                }
            } else {
                LogUtil.w(
                    TAG,
                    "sendCommand error, can not found " + macAddress.toLogSafeMac() + " (uuid: " + uuid + ") in bluetoothDeviceList, bluetoothDeviceList size = " + bluetoothDeviceList.size
                )
                return -1
            }
        }
    }
}
