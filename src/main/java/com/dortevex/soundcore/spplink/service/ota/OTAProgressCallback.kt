package com.dortevex.soundcore.spplink.service.ota

/**
 * Callback interface for OTA progress updates
 */
interface OTAProgressCallback {
    /**
     * Called when progress changes
     * @param percent Progress percentage
     */
    fun onProgress(percent: Int)

    /**
     * Called when state changes
     * @param state New state
     * @param phase Current phase
     */
    fun onStateChanged(state: OTAState, phase: Phase)

    /**
     * Called when OTA completes successfully
     */
    fun onCompleted()

    /**
     * Called when an error occurs
     * @param error Error code
     */
    fun onError(error: OTAError)

    /**
     * Called when OTA pauses
     */
    fun onPause(){}

    /**
     * Called when need to continue
     */
    fun onContinue() {}

    /**
     * Called when a custom event is received
     * @param event Custom event received from device
     */
    fun onCustomEvent(event: Any) {}

    /**
     * Called when hardware/firmware info is received from device
     * @param info Hardware info containing adv names
     */
    fun onHwInfo(info: OtaResponse.HwInfo) {}

    /**
     * Called when current version is received from device
     * @param version Version info containing firmware version
     */
    fun onVersion(version: OtaResponse.Version) {}

    /**
     * Called when role switch random ID is received from device
     * @param randomId 4-character hex string random ID
     */
    fun onRoleSwitchRandomId(randomId: String) {}
}
