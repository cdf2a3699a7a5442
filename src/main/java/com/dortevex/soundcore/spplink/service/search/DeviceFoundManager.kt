/*
 * Starts and stops device scans through the top-level startScanDevice and stopScanDevice, and
 * passes only BLE results and errors back to the caller. One OnReceiveBluetooth object per manager
 * is given to every scan, and its remaining callbacks, classic findDeviceSuccess included, only
 * log. Each startScan replaces the stored OnReceiveScanResult, and stopScan does not clear it, so
 * the last receiver stays registered.
 */
package com.dortevex.soundcore.spplink.service.search

import com.dortevex.soundcore.spplink.listener.OnReceiveBluetooth
import com.dortevex.soundcore.spplink.model.BleDeviceModel
import com.dortevex.soundcore.spplink.model.BlueDeviceModel
import com.dortevex.soundcore.spplink.startScanDevice
import com.dortevex.soundcore.spplink.stopScanDevice
import com.dortevex.soundcore.spplink.utils.CommonLogUtil

/**
 * 搜索
 */
class DeviceFoundManager {

    /**
     * Null until the first startScan, and afterwards always the receiver from the most recent
     * call.
     */
    private var onReceiveScanResult: OnReceiveScanResult? = null

    private val onReceiveBluetooth = object : OnReceiveBluetooth {
        override fun bluetoothConnect(device: BlueDeviceModel?) {
            CommonLogUtil.i(TAG, "bluetoothConnect")
        }

        override fun bluetoothDisconnect(device: BlueDeviceModel?) {
            CommonLogUtil.w(TAG, "bluetoothDisconnect")
        }

        override fun bluetoothSwitchChanged(switchOn: Boolean) {
            CommonLogUtil.i(TAG, "bluetoothSwitchChanged")
        }

        override fun boundStatusChange(bondState: Int, device: BlueDeviceModel?) {
            CommonLogUtil.i(TAG, "boundStatusChange")
        }

        override fun findBleDeviceSuccess(device: BleDeviceModel) {
            CommonLogUtil.i(TAG, "findBleDeviceSuccess")
            onReceiveScanResult?.onScanSuccess(device)
        }

        override fun findDeviceSuccess(
            device: BlueDeviceModel?,
            productCode: String?,
            bleScanMac: String?,
        ) {
            CommonLogUtil.i(TAG, "SPP findDeviceSuccess")
        }

        override fun onError(result: Int) {
            CommonLogUtil.w(TAG, "onError:$result")
            onReceiveScanResult?.onScanError(result)
        }

    }

    /**
     * Returns the same object that startScanDevice receives, so events fed into it are relayed in
     * the same way.
     */
    fun getOnReceiveBluetooth(): OnReceiveBluetooth {
        return onReceiveBluetooth
    }

    fun startScan(
        bleScan: Boolean,
        sppScan: Boolean,
        filters: ArrayList<String>,
        onReceiveScanResult: OnReceiveScanResult?,
    ) {
        // Stored before the scan starts so that results arriving during startScanDevice already
        // reach the new receiver.
        this.onReceiveScanResult = onReceiveScanResult;
        startScanDevice(bleScan, sppScan, filters, onReceiveBluetooth)
    }

    fun stopScan() {
        stopScanDevice()
    }

    companion object {
        /**
         * Shared instance, though nothing prevents creating others, each with its own receiver.
         */
        val INSTANCE = DeviceFoundManager()

        val TAG = "DeviceFoundManager"
    }
}
