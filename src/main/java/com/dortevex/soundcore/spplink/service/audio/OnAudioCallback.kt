package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData

/**
 * Extends OnTransferAudioFile, so one listener gets both file-transfer events and mic, recording
 * and offline-file events.
 */
interface OnAudioCallback : OnTransferAudioFile{
    /**
     * mic status callback
     */
    fun onAudioStatusChanged(status: Int, duration : Int, fileID:Int)

    /**
     * When an exception occurs in the encryption protocol
     */
    fun onCreateEncryptProtocolFailed()

    /**
     * Receive offline audio files
     */
    fun onReceiveOfflineFile(offlineFileData: OfflineFileData)

    /**
     * bt connection
     */
    fun onBTChannelOpened(isSuccess : Boolean)

    /**
     * start transporting record, optionally appending preAudio
     */
    fun onStartTransportingRecord(fileID: Int, isAppendPreAudio: Boolean)
}
