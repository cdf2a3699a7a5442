package com.dortevex.soundcore.spplink.service.search

import com.dortevex.soundcore.spplink.model.BleDeviceModel

/**
 * 扫描结果回调
 * errorCode 取 OnReceiveBluetooth 中的常量（1..5）。
 */
interface OnReceiveScanResult {
    fun onScanSuccess(device: BleDeviceModel)
    fun onScanError(errorCode: Int)
}
