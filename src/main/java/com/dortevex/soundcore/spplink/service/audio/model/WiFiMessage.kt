/*
 * Closed set of Wi‑Fi messages: ping and pong, a file header request and its key-bearing response,
 * audio chunks, and completion, finish or switch signals.
 */
package com.dortevex.soundcore.spplink.service.audio.model

sealed class WiFiMessage {
    object Ping : WiFiMessage()
    object Pong : WiFiMessage()
    data class FileHeaderRequest(
        val fileId: Int,
        val transferredSize: Int
    ) : WiFiMessage()
    /**
     * Generated equality compares these ByteArray fields by reference, not by content, unlike
     * AudioFileSecretKey.
     */
    data class FileHeaderResponse(
        val timestamp: Int,
        val fileSize: Int,
        val nonce: ByteArray,
        val encryptedFileKey: ByteArray,
        val sessionNonce: ByteArray,
        val errorCode: Int
    ) : WiFiMessage()
    data class AudioDataChunk(val data: ByteArray) : WiFiMessage()
    object TransferComplete : WiFiMessage()
    object Finish : WiFiMessage()
    object SwitchToBLE : WiFiMessage()
}
