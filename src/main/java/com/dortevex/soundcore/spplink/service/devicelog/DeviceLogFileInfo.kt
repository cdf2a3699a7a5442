/*
 * Holds a log file's start and end times as Int seconds and turns them into readable text and a
 * file name through formatTimestampPlatform.
 */
package com.dortevex.soundcore.spplink.service.devicelog

data class DeviceLogFileInfo(
    val fileTimestamp: Int,
    val fileEndTimestamp: Int
) {
    companion object {
        private const val TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"

        fun formatTimestamp(timestamp: Int): String {
            // Zero returns the literal "0" instead of the epoch start.
            if (timestamp == 0) {
                return "0"
            }
            return try {
                // Widening to Long before multiplying avoids Int overflow, which would hit any
                // timestamp above 2,147,483 seconds.
                formatTimestampPlatform(
                    timestampMillis = timestamp.toLong() * 1000,  // Kotlin 正确乘法
                    format = TIMESTAMP_FORMAT
                )
            } catch (e: Exception) {
                ""
            }
        }
    }

    fun formatStartTime(): String = formatTimestamp(fileTimestamp)
    fun formatEndTime(): String = formatTimestamp(fileEndTimestamp)

    /**
     * @return log_xxx.txt
     */
    fun generateFileName(): String {
        // The name keeps the pattern's spaces and colons unchanged.
        return "log_${formatStartTime()}--${formatEndTime()}.txt"
    }
}
