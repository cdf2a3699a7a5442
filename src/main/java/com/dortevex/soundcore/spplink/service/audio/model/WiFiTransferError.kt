/*
 * Sealed, so a when over these four failure kinds needs no else branch; each subclass overrides
 * message with its own constructor value.
 */
package com.dortevex.soundcore.spplink.service.audio.model

/**
 * WiFi file transfer error types
 */
sealed class WiFiTransferError(open val message: String) {
    data class ConnectionFailed(override val message: String) : WiFiTransferError(message)
    data class DecryptionFailed(override val message: String) : WiFiTransferError(message)
    data class TransferFailed(override val message: String) : WiFiTransferError(message)
    data class Timeout(override val message: String) : WiFiTransferError(message)
}
