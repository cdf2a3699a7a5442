/*
 * Holds the state of one SPP link: its socket and input and output streams, address, name, UUID,
 * connecting and connected flags, and a listener. It also holds a read buffer whose size comes
 * from SppConfig.
 */
package com.dortevex.soundcore.spplink.service.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.service.spp.SppConfig
import java.io.InputStream
import java.io.OutputStream

class SBluetoothDevice(sppConfig: SppConfig?) {
    var mIsConnecting: Boolean = false

    /**
     * 设备是否连接成功
     */
    var mIsConnectOk: Boolean = false
    var mbsSocket: BluetoothSocket? = null
    var mMAC: String? = null
    var deviceName: String? = null
    var callback: OnSppConnectStateChangeListener? = null
    var buffer: ByteArray
    var mInStream: InputStream? = null
    var mOutStream: OutputStream? = null
    var bluetoothDevice: BluetoothDevice? = null
    var mUuid: String? = null

    init {
        // With no config given, a default SppConfig supplies bufferSize, so the non-null buffer is
        // always sized and allocated in the constructor.
        buffer = if (sppConfig == null) {
            ByteArray(SppConfig().bufferSize)
        } else {
            ByteArray(sppConfig.bufferSize)
        }
    }
}
