/*
 * Callbacks for an audio file transfer: progress with sequence number and mark flag, completion
 * with saved path and time, typed errors, the delete result, realtime audio fragments, and a file
 * head that carries an AudioFileSecretKey.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.listener.FileTransferError
import com.dortevex.soundcore.spplink.service.audio.model.AudioFileSecretKey

interface OnTransferAudioFile{
    /**
     * fileTransfer progress
     */
    fun onProgressChanged(fileName: Int, total : Int, current: Int, sequenceNumber: Int, isMark: Boolean)

    /**
     * transfer audio file result
     */
    fun onAudioFileTransferComplete(savaFilePath: String,time: Int)

    /**
     * fileTransfer error
     */
    fun onTransferFileError(errorCode: FileTransferError)

    /**
     * delete file result
     */
    fun onDeleteFileResult(isSuccess: Boolean)

    /**
     * Receive realtime audio fragments
     */
    fun onRealtimeAudioFragment(fileID: Int, audioData: ByteArray, isAppendPreAudio: Boolean, sequenceNumber: Int, isMark: Boolean)

    fun onGetAudioFileHead(audioFileSecretKey: AudioFileSecretKey)
}
