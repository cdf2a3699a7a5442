/*
 * Callback contract that reports, per file ID, a decode failure with its error code, a success, or
 * marker times.
 */
package com.dortevex.soundcore.spplink.service.audio.listener

interface OnDecodeFileListener {
    fun onDecodeFileError(filePath: String, fileID: Int, errorCode: Int)
    fun onDecodeFileSuccess(filePath: String, fileID: Int)
    fun onDecodeFileMarkers(fileID: Int, markerTimes: IntArray)
}
