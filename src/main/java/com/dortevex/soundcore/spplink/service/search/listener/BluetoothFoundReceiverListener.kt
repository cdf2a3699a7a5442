/*
 * Callbacks through which a Bluetooth search receiver reports adapter switching, found devices
 * with product code and scan MAC, discovery end, and link and bond changes; device arguments are
 * nullable.
 */
package com.dortevex.soundcore.spplink.service.search.listener

import com.dortevex.soundcore.spplink.model.BlueDeviceModel

interface BluetoothFoundReceiverListener {
    fun bluetoothSwitchChanged(switchOn: Boolean)
    fun findDeviceSuccess(device: BlueDeviceModel?, productCode: String?, bleScanMac: String?)
    fun discoveryFinished()
    fun bluetoothConnect(device: BlueDeviceModel?)
    fun bluetoothDisconnect(device: BlueDeviceModel?)
    fun boundStatusChange(
        bondState: Int,
        device: BlueDeviceModel?
    )
}
