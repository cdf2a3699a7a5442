package com.dortevex.soundcore.spplink.service.ota

/**
 * CRC retry state tracker for 32KB segment CRC validation.
 * Encapsulates all timing/counter fields used to track CRC response waits,
 * timeout counts, and retry attempts for the OTA CRC validation loop.
 */
data class CrcRetryState(
        /** Timestamp when CRC command was sent; 0 means not waiting */
        var sentTimestamp: Long = 0L,
        /** Consecutive timeout count */
        var timeoutCount: Int = 0,
        /** CRC failure retry count */
        var failRetryCount: Int = 0,
        /** Start byte offset for CRC verification segment */
        var segmentStart: Int = 0
) {
    /** Whether currently waiting for a CRC response */
    val isWaiting: Boolean get() = sentTimestamp > 0L

    /** Reset to initial state (waiting stopped and all counters cleared) */
    fun reset() {
        // Unlike resetForNewSegment, this also clears segmentStart back to 0.
        sentTimestamp = 0L
        timeoutCount = 0
        failRetryCount = 0
        segmentStart = 0
    }

    /** Stop waiting and clear counters, but keep segmentStart */
    fun resetForNewSegment() {
        sentTimestamp = 0L
        timeoutCount = 0
        failRetryCount = 0
    }

    /** Stop waiting without resetting other fields */
    fun stopWaiting() {
        sentTimestamp = 0L
    }

    /** Start waiting for a response */
    fun startWaiting(timestamp: Long, start: Int) {
        // Counters are left unchanged. The timestamp must be above 0, otherwise isWaiting stays
        // false.
        sentTimestamp = timestamp
        segmentStart = start
    }

    /**
     * TIMEOUT_MS of 5000 means 5 seconds.
     */
    companion object {
        /** Timeout threshold in milliseconds */
        const val TIMEOUT_MS = 5000L
        /** Maximum allowed consecutive timeouts */
        const val MAX_TIMEOUT = 1
        /** Maximum allowed CRC failure retries */
        const val MAX_RETRY = 3
    }
}
