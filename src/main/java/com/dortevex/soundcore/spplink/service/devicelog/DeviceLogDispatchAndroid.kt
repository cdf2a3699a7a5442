/*
 * Formats epoch milliseconds with the given SimpleDateFormat pattern in the default locale, and
 * returns an empty string if anything throws.
 */
package com.dortevex.soundcore.spplink.service.devicelog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * formatTimestamp 平台 actual 实现。
 */
internal fun formatTimestampPlatform(timestampMillis: Long, format: String): String =
    try {
        SimpleDateFormat(format, Locale.getDefault()).format(Date(timestampMillis))
    } catch (e: Exception) {
        ""
    }
