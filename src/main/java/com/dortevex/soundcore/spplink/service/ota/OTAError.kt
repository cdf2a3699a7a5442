package com.dortevex.soundcore.spplink.service.ota

/**
 * OTA error codes with default messages
 */
enum class OTAError(val defaultMessage: String) {
    CONNECTION_LOST("Connection lost"),
    TIMEOUT("Timeout"),
    DEVICE_REJECTED("Device rejected OTA"),
    FILE_TRANSFERRING("File transfer in progress, please wait"),
    BATTERY_TOO_LOW("Battery too low"),
    FIRMWARE_UNKNOWN("Device firmware version is unknown"),
    FIRMWARE_WIFI_DOWNGRADE_NOT_ALLOWED("Firmware downgrade not allowed"),
    DEVICE_RECORDING("Device is recording"),
    DEVICE_IN_OTA("Device is already in ota"),
    DEVICE_INFO_ERROR("Get device info Error"),
    FIRMWARE_NULL("Firmware package is null"),
    FIRMWARE_EMPTY("Firmware data is empty"),
    FIRMWARE_INVALID("Firmware version is invalid"),
    FIRMWARE_UP_TO_DATE("Firmware is up to date"),
    BUSY("Device is busy"),
    CRC_SEGMENT_CHECK_FAILED("32KB segment CRC check failed after retries"),
    CRC_WHOLE_CHECK_FAILED("Whole firmware CRC check failed"),
    CRC_TIMEOUT("32KB segment CRC response timeout"),
    UNKNOWN("Unknown error");

    var customMessage: String? = null
        private set

    /**
     * Get the message for this error
     * Priority: customMessage > defaultMessage
     */
    val message: String
        get() = customMessage ?: defaultMessage

    /**
     * Set a custom message on this error and return it
     */
    fun withMessage(message: String): OTAError {
        // Enum entries are singletons, so this changes the shared constant. The message stays for
        // every later use of this entry until it is set again, and message then returns it
        // instead of defaultMessage.
        this.customMessage = message
        return this
    }

    /**
     * These functions share the entry names but take a message. They mutate and return the same
     * singleton entry.
     */
    companion object {
        // Factory methods for common error cases

        fun BUSY(message: String): OTAError = BUSY.withMessage(message)

        fun UNKNOWN(message: String): OTAError = UNKNOWN.withMessage(message)
    }
}
