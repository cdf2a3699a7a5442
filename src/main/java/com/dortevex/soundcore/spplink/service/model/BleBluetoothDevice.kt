/*
 * Holds the state of one BLE link: the Android device and its GATT handle, address, service UUID,
 * last connect time, a numeric connection state, name and an OnSppConnectStateChangeListener.
 */
package com.dortevex.soundcore.spplink.service.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener

class BleBluetoothDevice {
    var serviceUuid: String? = null
    var device: BluetoothDevice? = null
    var gatt: BluetoothGatt? = null
    var macAddress: String? = null
    var lastConnectTime: Long? = null
    var mConnectionState = 0
    var mBleStateListener: OnSppConnectStateChangeListener? = null
    var mBleDeviceName: String? = null
}
