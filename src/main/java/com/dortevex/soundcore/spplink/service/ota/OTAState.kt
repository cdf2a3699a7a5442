/*
 * Lists the stages of an OTA run reported through onStateChanged.
 */
package com.dortevex.soundcore.spplink.service.ota

/**
 * OTA operation states
 */
enum class OTAState {
    INIT, ENTERING_OTA_MODE, TRANSFERRING, VERIFYING, COMPLETED, FAILED, CANCELLED
}
