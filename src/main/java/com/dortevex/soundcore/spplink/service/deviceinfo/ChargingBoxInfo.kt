/*
 * A mutable record of a charging box's identity, battery, display and style settings. Its
 * companion adds a String extension that turns a bare hex MAC into colon-separated uppercase form.
 */
package com.dortevex.soundcore.spplink.service.deviceinfo

import java.util.Locale

class ChargingBoxInfo(
    var macAddress: String? = null,
    var sn: String? = null,
    var version: String? = null,
    var battery: Int = -1,
    var isCharging: Boolean = false,
    var isConnected: Boolean = false,
    var indicatorLightStatus: Int? = null,
    var brightness: Int = 0,
    var wallpaperIndex: Int = 0,
    var color: String? = null,
    var style: Int = 0,
    val displayInfo: ChargingBoxDisplayInfo = ChargingBoxDisplayInfo(),
    var language: Int = 1
) {
    companion object {
        /**
         * reformat soundcore mac address
         * eg. A1:12:34:BB:CD
         */
        public fun String.formatMacAddress(): String {
            val builder = StringBuilder()
            var i = 0
            // This reads two characters per step, so "a112bbcd" becomes "A1:12:BB:CD". An empty
            // string gives "". The input is expected to have even length.
            while (i < this.length) {
                if (i > 0) {
                    builder.append(":")
                }
                val temp = this.substring(i, i + 2)
                builder.append(temp)
                i += 2
            }
            // Locale.ROOT keeps the uppercase result the same whatever the device locale is.
            return builder.toString().uppercase(Locale.ROOT)
        }

    }
}
