package com.dortevex.soundcore.spplink.service.search

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dortevex.soundcore.spplink.utils.LogUtil

/**
 * Handles only A2DP connection state broadcasts, and only logs them. Other actions and intents
 * without a device are ignored.
 */
class SearchReceiverImp: BroadcastReceiver() {
    companion object {
        val TAG: String = "SearchReceiverImp"
    }

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == intent?.action) {
            // The value is -1 when the extra is missing, which matches no profile state.
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            
            if (device != null) {
                LogUtil.d(TAG, "State changed: ${state}, device: ${device.name}")
                
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    LogUtil.d(TAG, "✅ Connected to target device: ${device.name}, address:${device.address}")
                }
            }
        }
    }
}
