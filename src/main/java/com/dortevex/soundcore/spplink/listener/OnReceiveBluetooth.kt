/*
 * Listener for classic and BLE discovery results, Bluetooth switch changes, connection and bond
 * events, and scan failures reported through onError.
 */
package com.dortevex.soundcore.spplink.listener

import com.dortevex.soundcore.spplink.model.BleDeviceModel
import com.dortevex.soundcore.spplink.model.BlueDeviceModel

/**
 * 蓝牙回调
 */
interface OnReceiveBluetooth {
    fun findDeviceSuccess(device: BlueDeviceModel?, productCode: String?, bleScanMac: String?)

    // 发现BLE设备
    fun findBleDeviceSuccess(device: BleDeviceModel)
    // 蓝牙开关开启或关闭
    fun bluetoothSwitchChanged(switchOn: Boolean)
    fun bluetoothConnect(device: BlueDeviceModel?)
    fun bluetoothDisconnect(device: BlueDeviceModel?)
    fun boundStatusChange(bondState: Int, device: BlueDeviceModel?)
    fun onError(result: Int)

    /**
     * Codes 1 to 5 are distinct, but onError takes a plain Int, so nothing in the interface limits
     * result to them.
     */
    companion object {
        const val TIMEOUT = 1    //超时
        const val USER_INTERRUPT = 2 //手动停止搜索
        const val IN_SCANNING_JOB = 3 //搜索被占用
        const val NO_PERMISSION = 4 //蓝牙权限无
        const val BT_STATE_NOT_ON = 5 //蓝牙状态没开启
    }
}
