/*
 * Receives complete file-transport packets, checks them and routes each one by the command byte at
 * offset 6 to handlers for the file header, data slices, end of transfer and delete responses.
 * Results go out through the OnTransferAudioFile callback. prepareSaveFile sets the target path
 * and realtime mode and clears the sequence tracker. The header handler then stores the
 * FileInfoModel that later slices need for decryption, progress and completion. Slices are split
 * into fixed 166-byte records, decrypted with the file's time and sequence number, then streamed
 * to the callback in realtime mode or otherwise written to the save path. All state is held in
 * plain mutable fields without synchronization.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.decryptDataChunk
import com.dortevex.soundcore.spplink.getReceivedSn
import com.dortevex.soundcore.spplink.writeToFile
import com.dortevex.soundcore.spplink.listener.FileTransferError
import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.service.audio.model.AudioFileSecretKey
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel
import com.dortevex.soundcore.spplink.service.auth.utils.currentTimeMillis
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

/**
 * 蓝牙文件传输分发器
 *
 * 接收 BLE 推送的 file transport 数据包，解密后通过回调分发给上层。
 */
class FileTransportDispatch(val callback: OnTransferAudioFile) : OnReceiveFullPackage {

    /**
     * Set to true after any header packet (0x07) is handled, even one that failed, and set to
     * false after the end-of-transfer packet (0x0a).
     */
    private var mIsTransferring = false
    val TAG = "FileTransportDispatch"
    /**
     * Holds the sequence number of the last slice record seen, or -1 when none has been seen since
     * prepareSaveFile. It is used only to log gaps.
     */
    private var lastReceivedPacketId = -1
    private var isRealtimeTransfer = false
    /**
     * Passed unchanged with every realtime fragment, as given to prepareSaveFile.
     */
    private var currentRealtimeAppendFlag = false
    /**
     * Set from the parsed header. While it is null, slice packets are ignored and completion
     * reports LOCAL_FILE_ERROR.
     */
    private var currentFileInfo: FileInfoModel? = null
    var savaFilePath: String? = null
    /**
     * Counts full 166-byte records, not only the 160 decrypted bytes. It starts from the size of
     * the existing file when a transfer resumes.
     */
    private var currentTransferred: Long = 0L
    private var lastProgressTime: Long = 0
    private var lastTransferredBytes: Long = 0
    private var lastSendProgressToCallbackTime = 0L

    /**
     * Shared by every record and every call. Each record's 160 sound bytes overwrite it before
     * decryption.
     */
    private val reusableDataBytesBuffer = ByteArray(160)

    companion object {
        // Byte offset of the first 166-byte record inside a slice packet.
        const val CMD_DATA_FIRST_P = 9
    }

    fun getIsTransferring(): Boolean = mIsTransferring

    fun setIsTransferring(transfer: Boolean) {
        mIsTransferring = transfer
    }

    fun setRealtimeTransfer(realtime: Boolean) {
        isRealtimeTransfer = realtime
    }

    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        // Packets that are too short or invalid, and any packet whose byte 5 is not 0x1a, are
        // dropped silently.
        if (!CommonUtils.isValidPacket(data, length, minCmdLength = 10, tag = TAG)) {
            return
        }

        if (data[5].toInt() != 0x1a) {
            return
        }

        val cmdId = data[6].toInt()
        // The low four bits of byte 4 act as the status for the header and delete responses. A
        // value of 1 means success.
        val successFlag = CommonUtils.getLowFour(data[4])

        when (cmdId) {
            0x07 -> {
                onReceiveFileHeadInfoData(data, successFlag)
                mIsTransferring = true
            }

            0x08 -> {
                onReceiveFileSliceData(data, false)
            }

            0x12 -> {
                onReceiveFileSliceData(data, true)
            }

            0x0a -> {
                onReceiveFileDataFinished(data)
                mIsTransferring = false
            }

            0x10 -> {
                onReceiveDeleteFileResponse(data, successFlag)
            }

            // Command 0x13 is accepted but has no effect, so it does not reach the unknown-command
            // log.
            0x13 -> {

            }

            else -> {
                transportLog("⚠️ Unknown command ID: 0x${cmdId.toString(16)}")
            }
        }
    }

    fun prepareSaveFile(
        fileSavePath: String,
        isRealtime: Boolean = false,
        isAppendPreAudio: Boolean = false
    ) {
        transportLog("File: preparing to save file，fileSavePath: $fileSavePath, isRealtime: $isRealtime")
        this.savaFilePath = fileSavePath
        this.isRealtimeTransfer = isRealtime
        this.currentRealtimeAppendFlag = isAppendPreAudio
        // Clears the sequence tracker so the first record of the new transfer is treated as a
        // resume start, not as packet loss.
        hasNotifiedResult = false
        lastReceivedPacketId = -1
    }

    private fun analyzeWifiTransferDataHead(buff: ByteArray?): AudioFileSecretKey? {
        // The header needs at least 97 bytes so that every fixed field below, up to offset 95,
        // lies inside the buffer.
        if (buff == null || buff.size < 97) {
            transportLog("parseWifiTransferDataHead data illegal", true)
            return null
        }

        // Header layout (all little-endian): package count at offset 9, total size at offset 13,
        // 16-byte version at offset 17, 46-byte auth key at offset 33, 16-byte name at offset 79
        // and an info byte at offset 95.
        val fileTotalPackageSize = CommonUtils.readIntLittleEndian(buff, 9)

        val fileTotalSize = CommonUtils.readIntLittleEndian(buff, 13)

        val version = CommonUtils.readByteArray(buff, 17, 16)

        val authKey = CommonUtils.readByteArray(buff, 33, 46)

        val theAudioNameBytes = CommonUtils.readByteArray(buff, 79, 16)

        var infoModel: Int = 0
        if (95 < buff.size) {
            infoModel = CommonUtils.byteToInt(buff[95])
        }

        val fileInfoModel =
            FileInfoModel(fileTotalPackageSize, 0, fileTotalSize, 0, infoModel)
        return AudioFileSecretKey(version, authKey, theAudioNameBytes, fileInfoModel)
    }

    private fun onReceiveFileHeadInfoData(subData: ByteArray, successFlag: Int) {
        transportLog("File: received file header - successFlag=$successFlag, size=${subData.size}")
        if (successFlag != 1) {
            transportLog("File: file header failed - successFlag=$successFlag", true)
            return
        }

        var isDataVailid = successFlag == 1

        if (subData.size < 10) {
            transportLog(
                "File: invalid file header data - size=${subData.size}, expected at least 10",
                true
            )
            isDataVailid = false
        }

        if (!isDataVailid) {
            return
        }

        val audioFileSecretKey: AudioFileSecretKey? = analyzeWifiTransferDataHead(subData)
        if (audioFileSecretKey == null) {
            transportLog(
                "File: failed to parse file header - analyzeWifiTransferDataHead returned null",
                true
            )
            callback.onTransferFileError(FileTransferError.FILE_DECODE_ERROR)
            return
        }

        currentFileInfo = audioFileSecretKey.fileInfoModel
        transportLog("onReceiveFileHeadInfoData:currentFileInfo:${currentFileInfo}")
        // The header is passed upward before the status code is checked, so listeners receive it
        // even when an error follows.
        callback.onGetAudioFileHead(audioFileSecretKey)

        if (currentFileInfo != null) {
            // Code 1 and code 2 report errors, and code 3 finishes at once without slices. In
            // every case the method still goes on to the resume check below.
            when (currentFileInfo!!.code) {
                1 -> {
                    transportLog("onReceiveFileHeadInfoData:error:FILE_NOT_EXISTS", true)
                    callback.onTransferFileError(FileTransferError.FILE_NOT_EXISTS)
                }

                2 -> {
                    transportLog("onReceiveFileHeadInfoData:error:LOCAL_FILE_ERROR")
                    callback.onTransferFileError(FileTransferError.LOCAL_FILE_ERROR)
                }

                3 -> {
                    transportLog("onReceiveFileHeadInfoData:error:LOCAL_FILE_ALREADY_COMPLETE")
                    audioFileTransferComplete()
                }

                else -> {

                }
            }
        }

        savaFilePath?.let {
            // The resume offset is the size of the file already stored for this path. Any value
            // above zero sends an initial progress callback with packet id -1 and no mark.
            currentTransferred = CommonUtils.getAppendIdFileSize(getReceivedSn(it))
            transportLog("currentTransferred:" + currentTransferred)
        }
        if (currentTransferred > 0) {
            currentFileInfo?.let { fileInfo ->
                val fileSize = fileInfo.size
                callback.onProgressChanged(
                    fileInfo.time,
                    fileSize,
                    currentTransferred.toInt(),
                    -1,
                    false
                )
                transportLog(
                    "File: resume transfer - progress callback sent ${currentTransferred}/${fileSize} bytes (${
                        if (fileSize > 0) "${(currentTransferred * 100 / fileSize)}%" else "N/A"
                    })"
                )
            }
        }
    }

    private fun onReceiveFileDataFinished(buff: ByteArray) {
        transportLog("File: received file transfer complete signal - size=${buff.size} bytes")

        if (buff.size < 5) {
            transportLog(
                "File: failed to parse file completion data - invalid size=${buff.size}",
                true
            )
            return
        }

        // The end signal always leads straight to completion. Gaps found earlier are only logged,
        // never requested again.
        checkAndRequestMissingPackages()
    }

    private fun checkAndRequestMissingPackages() {
        transportLog("checkAndRequestMissingPackages, isRealtime=${isRealtimeTransfer}")
        audioFileTransferComplete()
    }

    private fun audioFileTransferComplete() {
        transportLog("File: transfer complete - no missing packets")

        val filePath = savaFilePath
        val fileInfo = currentFileInfo
        // Completion needs both a save path from prepareSaveFile and a parsed header. If either is
        // missing, LOCAL_FILE_ERROR is reported.
        if (filePath == null || fileInfo == null) {
            transportLog(
                "File: error - saveFilePath is null:[$filePath] when transfer completed currentFileInfo:[$currentFileInfo]!",
                true
            )
            callback.onTransferFileError(FileTransferError.LOCAL_FILE_ERROR)
            return
        }

        callback.onAudioFileTransferComplete(filePath, fileInfo.time)
    }

    private fun onReceiveFileSliceData(buff: ByteArray, isSupplement: Boolean) {
        val dataHeadMinLen = 10
        val singleFilePackageSoundData = 160
        // 4-byte sequence number, 1-byte flag, 160 bytes of sound data and one skipped byte
        val singleFilePackageSize = 166

        if (buff.size < dataHeadMinLen + 1) {
            transportLog(
                "File: failed to parse slice data - invalid size=${buff.size}",
                true
            )
            return
        }

        if (buff.size > dataHeadMinLen) {
            // Packets whose bytes 5 and 6 are not 0x1A and 0x08 are dumped in hex. Supplement
            // packets (command 0x12) therefore also produce this log.
            if (buff[5] != 0x1A.toByte() || buff[6] != 0x08.toByte()) {
                CommonLogUtil.w(
                    TAG,
                    "CommonLogUtil Received BLE data: size=${buff.size},  bytes: " +
                            "${CommonUtils.bytesToHexString(buff, buff.size)}"
                )
            }
        } else {
            CommonLogUtil.w(
                TAG,
                "CommonLogUtil Received BLE data: size=${buff.size},  bytes: " +
                        "${CommonUtils.bytesToHexString(buff, buff.size)}"
            )
        }

        currentFileInfo?.let { fileInfo ->
            var pos = CMD_DATA_FIRST_P
            var sequenceNumber = 0
            var isContainsMark = false

            // Records are read while at least 166 bytes remain. For example, a 341-byte packet
            // holds two records, at offsets 9 and 175. Any shorter tail is ignored.
            while (buff.size - pos >= singleFilePackageSize) {
                sequenceNumber = CommonUtils.readIntLittleEndian(buff, pos)

                // A jump of more than one is only logged. Duplicates or earlier numbers pass
                // without a log but still move lastReceivedPacketId backward.
                if (sequenceNumber - lastReceivedPacketId > 1) {
                    val expectedId = lastReceivedPacketId + 1
                    val missingCount = sequenceNumber - expectedId
                    // If the first record after prepareSaveFile is 0, the difference from -1 is 1,
                    // so nothing is logged. A first record of 50 logs a resume start.
                    if (lastReceivedPacketId == -1) {
                        transportLog(
                            "Resume transfer: starting from packet $sequenceNumber packets already received)",
                            true
                        )
                    } else {
                        transportLog(
                            "Packet loss detected: expected=${expectedId}, received=${sequenceNumber}, missing=${missingCount} packets",
                            true
                        )
                    }
                }
                lastReceivedPacketId = sequenceNumber

                // Bit 0 of the flag byte marks the record. Any marked record in the packet forces
                // an immediate progress callback after the loop.
                val flag = buff[pos + 4].toInt() and 0xFF
                if ((flag and 0x01) != 0) {
                    transportLog("FileTransportDispatch 存在打标数据，sequenceNumber = ${sequenceNumber}")
                    isContainsMark = true
                }

                // Counted before decryption, so records that fail to decrypt still add to the
                // progress.
                currentTransferred += singleFilePackageSize

                System.arraycopy(
                    buff,
                    pos + 5,
                    reusableDataBytesBuffer,
                    0,
                    singleFilePackageSoundData
                )
                // Decryption is keyed by the header's time value as a string together with the
                // record's own sequence number.
                val decrypted = decryptDataChunk(
                    fileInfo.time.toString(),
                    sequenceNumber,
                    reusableDataBytesBuffer
                )
                if (decrypted != null) {
                    if (isRealtimeTransfer) {
                        callback.onRealtimeAudioFragment(
                            fileInfo.time, decrypted,
                            currentRealtimeAppendFlag, sequenceNumber, (flag and 0x01) != 0
                        )
                        CommonLogUtil.d(
                            TAG,
                            "time:" + currentFileInfo?.time + ":decrypted:onRealtimeAudioFragment=" + sequenceNumber
                        )
                    } else {
                        // In file mode, the sequence number goes to writeToFile with the decrypted
                        // bytes. Nothing is written when no save path has been set.
                        savaFilePath?.let { writeToFile(sequenceNumber, it, decrypted) }
                    }
                } else {
                    // A failed record is skipped. The loop goes on with the next one.
                    transportLog("decrypt failed for id=${sequenceNumber}")
                }

                pos += singleFilePackageSize
            }

            // Speed and progress are worked out once per packet, after all its records, and only
            // in file mode.
            if (!isRealtimeTransfer) {
                val currentTime = currentTimeMillis()

                var speedInfo = ""
                // The first packet only sets the baseline. After that, speed is measured over
                // windows of at least 500 ms. For example, 33200 bytes in 1000 ms is 33200 B/s, or
                // about 32.42 KB/s. Speeds under 1 KB/s are shown in B/s.
                if (lastProgressTime > 0) {
                    val timeDiff = currentTime - lastProgressTime
                    if (timeDiff >= 500) {
                        val bytesDiff = currentTransferred - lastTransferredBytes
                        val byteSpeed = bytesDiff * 1000.0 / timeDiff
                        val kbSpeedDouble = byteSpeed / 1024.0
                        speedInfo = if (kbSpeedDouble >= 1.0) {
                            " - Speed: ${kbSpeedDouble} KB/s"
                        } else {
                            " - Speed: ${byteSpeed} B/s"
                        }

                        lastProgressTime = currentTime
                        lastTransferredBytes = currentTransferred
                    }
                } else {
                    lastProgressTime = currentTime
                    lastTransferredBytes = currentTransferred
                }

                if (isContainsMark) {
                    callback.onProgressChanged(
                        fileInfo.time, fileInfo.size, currentTransferred.toInt(), sequenceNumber, isContainsMark
                    )
                    lastSendProgressToCallbackTime = currentTime
                    transportLog(
                        "Progress callback triggered by mark: sequenceNumber=$sequenceNumber, currentTransferred=$currentTransferred, size=${fileInfo.size}$speedInfo"
                    )
                } else if (lastSendProgressToCallbackTime > 0) {
                    // Unmarked progress is throttled to at least 300 ms between callbacks. The
                    // first unmarked packet only starts the timer.
                    if ((currentTime - lastSendProgressToCallbackTime) >= 300) {
                        callback.onProgressChanged(
                            fileInfo.time, fileInfo.size, currentTransferred.toInt(), -1, false
                        )
                        lastSendProgressToCallbackTime = currentTime
                    }
                } else {
                    lastSendProgressToCallbackTime = currentTime
                }
            }
        }
    }

    private var hasNotifiedResult = false

    fun transportLog(log: String, error: Boolean? = false) {
        // A null error flag logs at info level, the same as false. Each line is prefixed with the
        // current file's time value.
        if (error == true) {
            CommonLogUtil.e(TAG, "time:" + currentFileInfo?.time + ":" + log)
        } else {
            CommonLogUtil.i(TAG, "time:" + currentFileInfo?.time + ":" + log)
        }
    }

    fun stopSupplement() {
    }

    private fun onReceiveDeleteFileResponse(data: ByteArray, successFlag: Int) {
        // Only a status of 1 counts as success. Any other value is logged as the error code and
        // reported as false.
        if (successFlag == 1) {
            transportLog("Delete file success, successFlag=$successFlag")
            callback.onDeleteFileResult(true)
        } else {
            transportLog("Delete file failed, errorCode=$successFlag", true)
            callback.onDeleteFileResult(false)
        }
    }

}
