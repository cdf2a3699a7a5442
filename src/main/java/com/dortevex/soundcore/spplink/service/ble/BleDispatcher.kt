/*
 * Callback for data received from the device at macAddress.
 */
package com.dortevex.soundcore.spplink.service.ble

interface BleDispatcher {
    fun dispatch(macAddress: String, data: ByteArray, length: Int)
}
