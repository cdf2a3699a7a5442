/*
 * Two handlers for raw byte payloads: device-info data and audio-transport data.
 */
package com.dortevex.soundcore.spplink.service

internal interface OnReceiveBusinessData {
    fun onReceiveDeviceInfoBusiness(input: ByteArray)
    fun onReceiveAudioTransportBusiness(input: ByteArray)
}
