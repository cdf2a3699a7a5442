package com.dortevex.soundcore.spplink.service.ota

/** Phase of the dual-stage OTA */
enum class Phase {
    /**
     * Declaration order fixes the ordinals: WIFI is 0, BT is 1.
     */
    WIFI,

    BT
}
