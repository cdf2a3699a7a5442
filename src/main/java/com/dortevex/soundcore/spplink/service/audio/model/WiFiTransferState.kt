/*
 * Enumerates the seven stages a WiFi file transfer can report, ERROR among them.
 */
package com.dortevex.soundcore.spplink.service.audio.model

/**
 * WiFi file transfer state
 */
enum class WiFiTransferState {
    IDLE,
    CONNECTING,
    CONNECTED,
    TRANSFERRING,
    DISCONNECTING,
    DISCONNECTED,
    ERROR
}
