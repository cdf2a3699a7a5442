/*
 * Shared constants for IC counts, a broadcast action, animation durations and a result code; only
 * physicalIcCount can change.
 */
package com.dortevex.soundcore.spplink.constant

object LedConstants {
    var physicalIcCount = 50 // IC数
    const val SHOW_IC_COUNT = 30

    const val ACTION_FOUND_LED_DEVICE = "action-found-led-constant"

    const val ANIMATION_DURATION = 150L
    const val ANIMATION_DURATION_QUICKLY = 75L

    const val RESULT_DELETE = 10086
}
