package com.dortevex.soundcore.spplink.service.wifi

/**
 * WiFi service state enumeration
 */
enum class WifiState {
    /** Initial state */
    IDLE,

    /** WiFi configuration in progress */
    PAIRING,

    /** WiFi configuration success */
    PAIRING_SUCCESS,

    /** Connection in progress */
    CONNECTING,

    /** WiFi connection established */
    WIFI_CONNECTED,

    /** WebSocket connected */
    WEBSOCKET_CONNECTED,

    /** Closing connection */
    CLOSING,

    /** Connection closed */
    CLOSED,

    /** Error state */
    ERROR
}
