/*
 * Turns Bluetooth system broadcasts into calls on an optional listener. onReceive reads the action
 * plus the state and device extras, then dispatches adapter on/off, device found, bond changes,
 * connection changes and discovery finished. Device objects are converted with
 * BlueDeviceModelHelper.transfer before they are handed over. Which actions arrive depends on how
 * the caller registers the receiver, and a null listener turns every callback into a no-op.
 */
package com.dortevex.soundcore.spplink.service.search

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.dortevex.soundcore.spplink.helper.BlueDeviceModelHelper
import com.dortevex.soundcore.spplink.service.search.listener.BluetoothFoundReceiverListener
import com.dortevex.soundcore.spplink.utils.LogUtil

/**
 * 蓝牙扫描接收者
 */
class BluetoothFoundReceiver(val mFoundListener: BluetoothFoundReceiverListener?) :
    BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        LogUtil.i(TAG, "SPP Scan onReceive:$action")
        // Read for every action but only used for ACTION_STATE_CHANGED, where it holds the adapter
        // power state. If the extra is missing, the default 100 matches neither STATE_OFF nor
        // STATE_ON and is ignored.
        val bondState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, DEFAULT_VALUE_BLUETOOTH)
        // Null for adapter-level actions such as discovery or power changes.
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (action != null) {
            when (action) {
                // Transitional states such as turning on or turning off fall into else and are
                // dropped.
                BluetoothAdapter.ACTION_STATE_CHANGED -> when (bondState) {
                    BluetoothAdapter.STATE_OFF -> mFoundListener?.bluetoothSwitchChanged(false)
                    BluetoothAdapter.STATE_ON -> mFoundListener?.bluetoothSwitchChanged(true)
                    else -> {
                    }
                }
                // 打开蓝牙成功是12

                BluetoothDevice.ACTION_FOUND, "action-found-led-constant" -> {

                    // Devices with no name are skipped. The app-defined action
                    // "action-found-led-constant" takes this same path, and the product code and
                    // scan MAC are null whenever the broadcast lacks those extras.
                    if (device != null && !TextUtils.isEmpty(device.name) && mFoundListener != null) {
                        val productBleScanMac = intent.getStringExtra(PARAM_PRODUCT_BLE_SCAN_MAC)
                        val productCode = intent.getStringExtra(PARAM_PRODUCT_CODE)
                        mFoundListener.findDeviceSuccess(BlueDeviceModelHelper.transfer(device), productCode, productBleScanMac)
                    }

                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    // Int.MIN_VALUE marks a missing bond extra and is passed to the listener
                    // unfiltered, as is a device that may be null.
                    val state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        Int.MIN_VALUE
                    )
                    LogUtil.i("BluetoothReceiver", "bondState: $state")
                    mFoundListener?.boundStatusChange(state, BlueDeviceModelHelper.transfer(device))
                }
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                    val state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Int.MIN_VALUE)
                    // Intermediate states such as connecting or disconnecting are ignored.
                    if (BluetoothAdapter.STATE_CONNECTED == state) {
                        mFoundListener?.bluetoothConnect(BlueDeviceModelHelper.transfer(device))
                    } else if (BluetoothAdapter.STATE_DISCONNECTED == state) {
                        mFoundListener?.bluetoothDisconnect(BlueDeviceModelHelper.transfer(device))
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> LogUtil.i(TAG, "ACTION_DISCOVERY_STARTED")
                // Only the finish event reaches the listener; the start event is just logged.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    LogUtil.i(TAG, "ACTION_DISCOVERY_FINISHED")
                    mFoundListener?.discoveryFinished()
                }
                else -> {
                }
            }
        }
    }

    companion object {
        const val TAG = "BluetoothFoundReceiver"
        const val PARAM_PRODUCT_BLE_SCAN_MAC = "productBleScanMac"
        const val PARAM_PRODUCT_CODE = "productCode"
        const val DEFAULT_VALUE_BLUETOOTH = 100
    }
}
