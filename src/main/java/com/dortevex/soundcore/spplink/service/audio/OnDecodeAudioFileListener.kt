/*
 * Callbacks reporting the outcome of decoding an audio file: success, an error code, or marker
 * times, each keyed by path and file ID.
 */
package com.dortevex.soundcore.spplink.service.audio

interface OnDecodeAudioFileListener {

    /**
     * Decoding successful
     */
    fun onDecodeFileSuccess(filePath:String,fileID:Int)

    /**
     * decode file error
     */
    fun onDecodeFileError(filePath:String,fileID:Int,errorCode:Int)

    fun onDecodeFileMarkers(filePath: String, fileID: Int, markerTimes: IntArray)

}
