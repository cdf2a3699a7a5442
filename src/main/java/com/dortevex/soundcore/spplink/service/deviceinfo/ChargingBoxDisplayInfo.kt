/*
 * A mutable set of four on/off display flags, all false by default, held by ChargingBoxInfo.
 */
package com.dortevex.soundcore.spplink.service.deviceinfo

data class ChargingBoxDisplayInfo(
    var remoteCameraDisplayed: Boolean = false,
    var findDeviceDisplayed: Boolean = false,
    var spaceAudioDisplayed: Boolean = false,
    var barometerDisplayed: Boolean = false,
)
