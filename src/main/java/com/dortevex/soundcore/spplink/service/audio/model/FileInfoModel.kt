/*
 * Describes one file by its time, end time, size, duration and code; only endTime and size can
 * change.
 */
package com.dortevex.soundcore.spplink.service.audio.model

data class FileInfoModel(
    val time: Int = 0,
    var endTime: Int = 0,
    var size: Int = 0,
    val duration: Int = 0,
    val code: Int = 0,
) {
    /**
     * code is left out of the map.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "time" to time,
            "endTime" to endTime,
            "size" to size,
            "duration" to duration
        )
    }
}
