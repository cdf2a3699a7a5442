/*
 * Routes complete device packets by the prefix byte at offset 5 and the command byte at offset 6.
 * Recording state changes, BT channel results and offline file lists are parsed here, and every
 * other packet under prefixes 26 and 27 goes to the owned FileTransportDispatch. Each parser reads
 * its payload from offset 9 and checks the buffer length before each fixed-size field. Results
 * reach the OnAudioCallback as plain values or as an OfflineFileData. The realtime and
 * transferring flags are relayed to that same FileTransportDispatch, so both objects see one
 * transfer state.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel
import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import com.dortevex.soundcore.spplink.utils.CommonUtils.Companion.getHighFour
import com.dortevex.soundcore.spplink.utils.CommonUtils.Companion.getLowFour
import com.dortevex.soundcore.spplink.utils.CommonUtils.Companion.isValidPacket
import com.dortevex.soundcore.spplink.utils.CommonUtils.Companion.readIntLittleEndian
import com.dortevex.soundcore.spplink.utils.CommonUtils.Companion.readShortLittleEndian
import com.dortevex.soundcore.spplink.utils.CommonUtils.Companion.readUIntLittleEndian

/**
 * Handles audio related packets (recording status, BT channel state, offline file lists)
 * and forwards the remaining file transfer packets to [FileTransportDispatch].
 */
class AudioMessageDispatch(
    val callback: OnAudioCallback,
    private val bluetoothThreadManager: BluetoothThreadManager
) : OnReceiveFullPackage {

    companion object {
        const val TAG = "AudioTransportImp"
        /**
         * Offset of the first payload byte. Every parser below starts reading here, and
         * onReceiveFullPackage requires at least one byte past it.
         */
        const val CMD_DATA_FIRST_P: Int = 9
        /**
         * PACKAGE_SIZE and PACKAGE_DURATION_MS turn a duration into a byte estimate of 166 per 20
         * ms, so 1000 ms gives 1000 / 20 * 166 = 8300.
         */
        private const val PACKAGE_SIZE: Int = 166
        private const val PACKAGE_DURATION_MS: Int = 20
    }

    /**
     * The callback is cast here, so a callback that does not also implement OnTransferAudioFile
     * makes construction throw ClassCastException.
     */
    val fileTransportImp: FileTransportDispatch = FileTransportDispatch(callback as OnTransferAudioFile)

    /**
     * Only a flag of exactly 1 counts as an opened channel; 0, 2 or any other value reports false.
     */
    fun onReceiveBTStatusChanged(successFlag: Int) {
        CommonLogUtil.i(TAG, "\uD83D\uDD14 Received BT state change callback, successFlag: $successFlag")
        if (successFlag != 1) {
            CommonLogUtil.w(TAG, "\u274C BT pairing failed, successFlag: $successFlag")
            callback.onBTChannelOpened(false)
        } else {
            CommonLogUtil.i(TAG, "\u2705 BT pairing succeeded, invoking onBTChannelOpened...")
            callback.onBTChannelOpened(true)
        }
    }

    /**
     * Called for prefix 24 command -126 and for prefix 26 command 6. For command 6 the payload is
     * a recording start time and the status byte is not used. Otherwise the byte at offset 9
     * selects resume (1), stop (0) or pause (2), and any other value is only logged.
     */
    private fun onReceiveAudioStatusChanged(buff: ByteArray, cmdID: Byte) {
        val status = buff[CMD_DATA_FIRST_P]
        if (6 == cmdID.toInt()) {
            CommonLogUtil.e(TAG, "on receive audio recording")
            // Reports state 1 with the start time. Then, only when the low half of byte 4 is 1,
            // the same buffer is parsed again for the transfer start.
            val time = readIntLittleEndian(buff, CMD_DATA_FIRST_P)
            callback.onAudioStatusChanged(1, 0, time)
            val successFlag = getLowFour(buff[4])
            onReceiveTransportingWithRecordData(buff, successFlag)
        } else if (status.toInt() == 1) {
            CommonLogUtil.e(TAG, "on receive resume audio recording")
            callback.onAudioStatusChanged(1, 0, -1)
        } else if (status.toInt() == 0) {
            var duration = 0
            // The stop duration follows the status byte at offset 10 and is read only when the
            // buffer holds 14 bytes or more; shorter packets report 0.
            if (buff.size >= (CMD_DATA_FIRST_P + 4 + 1)) {
                duration = readIntLittleEndian(buff, CMD_DATA_FIRST_P + 1)
            }
            CommonLogUtil.e(TAG, "on receive audio recording stop $status, duration: $duration")
            callback.onAudioStatusChanged(0, duration, -1)
        } else if (status.toInt() == 2) {
            CommonLogUtil.e(TAG, "on receive audio recording pause $status")
            callback.onAudioStatusChanged(2, 0, -1)
        } else {
            CommonLogUtil.e(TAG, "unknow status : $status")
        }
    }

    /**
     * Layout from offset 9 is a file count, then 8 bytes per file (timestamp, duration), then 8
     * bytes for the file currently in transfer. The 19-byte minimum covers a count of zero plus
     * that trailer, and two files need 11 + 16 + 8 = 35 bytes.
     */
    private fun onReceiveOfflineFileList(buff: ByteArray?) {
        if (buff == null || buff.size < CMD_DATA_FIRST_P + 2 + 4 + 4) {
            CommonLogUtil.e(TAG, "parseOfflineFileList data illegal")
            return
        }
        CommonLogUtil.i(
            TAG,
            "onReceiveOfflineFileList raw hex: " + CommonUtils.bytesToHexString(buff, buff.size)
        )
        val offlineFileData = OfflineFileData()
        var index = CMD_DATA_FIRST_P
        offlineFileData.fileCount = readShortLittleEndian(buff, index)
        index += 2
        if (offlineFileData.fileCount > 0) {
            val fileInfoList = mutableListOf<FileInfoModel>()
            for (i in 0 until offlineFileData.fileCount) {
                // If the count claims more files than the data holds, the method returns with no
                // callback, so a partial list is never delivered.
                if (index + 8 > buff.size) {
                    CommonLogUtil.e(
                        TAG,
                        "onReceiveOfflineFileList data truncated when parsing file info index=$i"
                    )
                    return
                }
                val timestamp = readIntLittleEndian(buff, index)
                index += 4
                val duration = readIntLittleEndian(buff, index)
                index += 4
                // Integer division drops the remainder: 30 ms gives 1 * 166 = 166, and a zero or
                // negative duration gives 0. The Long math keeps the product from overflowing Int,
                // but the final toInt still narrows it.
                val durationFrameCount =
                    if (duration > 0) ((duration.toLong() / PACKAGE_DURATION_MS) * PACKAGE_SIZE).toInt() else 0
                // Entries from this list carry no end time, so 0 fills that slot.
                fileInfoList.add(FileInfoModel(timestamp, 0, durationFrameCount, duration))
            }
            offlineFileData.fileInfoList = fileInfoList.toList()
        }
        // The trailer is required; without it nothing is reported, even if every file entry
        // parsed.
        if (index + 4 + 4 > buff.size) {
            CommonLogUtil.e(TAG, "onReceiveOfflineFileList missing current transport info")
            return
        }
        // This timestamp is read as unsigned, unlike the per-file timestamps.
        offlineFileData.currTransportFileTimestamp = readUIntLittleEndian(buff, index)
        index += 4
        offlineFileData.currTransportFileDuration = readIntLittleEndian(buff, index)
        CommonLogUtil.i(TAG, "onReceiveOfflineFileList:$offlineFileData")
        callback.onReceiveOfflineFile(offlineFileData)
    }

    /**
     * Same layout as onReceiveOfflineFileList, except each file has an end time between timestamp
     * and duration, so entries are 12 bytes and two files need 11 + 24 + 8 = 43 bytes.
     */
    private fun onReceiveOfflineFileWithEndTimeList(buff: ByteArray?) {
        if (buff == null || buff.size < CMD_DATA_FIRST_P + 2 + 4 + 4) {
            CommonLogUtil.e(TAG, "onReceiveOfflineFileWithEndTimeList data illegal")
            return
        }
        CommonLogUtil.d(
            TAG,
            "onReceiveOfflineFileWithEndTimeList raw hex: " + CommonUtils.bytesToHexString(buff, buff.size)
        )
        val offlineFileData = OfflineFileData()
        var index = CMD_DATA_FIRST_P
        offlineFileData.fileCount = readShortLittleEndian(buff, index)
        index += 2
        if (offlineFileData.fileCount > 0) {
            val fileInfoList = mutableListOf<FileInfoModel>()
            for (i in 0 until offlineFileData.fileCount) {
                if (index + 12 > buff.size) {
                    CommonLogUtil.e(
                        TAG,
                        "onReceiveOfflineFileWithEndTimeList truncated at file index=$i"
                    )
                    return
                }
                val timestamp = readIntLittleEndian(buff, index)
                index += 4
                val endTime = readIntLittleEndian(buff, index)
                index += 4
                val duration = readIntLittleEndian(buff, index)
                index += 4
                val durationFrameCount =
                    if (duration > 0) ((duration.toLong() / PACKAGE_DURATION_MS) * PACKAGE_SIZE).toInt() else 0
                fileInfoList.add(FileInfoModel(timestamp, endTime, durationFrameCount, duration))
            }
            offlineFileData.fileInfoList = fileInfoList.toList()
        }
        if (index + 4 + 4 > buff.size) {
            CommonLogUtil.e(TAG, "onReceiveOfflineFileWithEndTimeList missing current transport info")
            return
        }
        offlineFileData.currTransportFileTimestamp = readUIntLittleEndian(buff, index)
        index += 4
        offlineFileData.currTransportFileDuration = readIntLittleEndian(buff, index)
        CommonLogUtil.i(TAG, "onReceiveOfflineFileList:$offlineFileData")
        callback.onReceiveOfflineFile(offlineFileData)
    }

    /**
     * The payload from offset 9 is a start time, optionally followed by a duration and an append
     * flag byte. A success flag other than 1 ends the method silently, and a buffer of fewer than
     * 14 bytes is rejected.
     */
    private fun onReceiveTransportingWithRecordData(buff: ByteArray?, successFlag: Int) {
        CommonLogUtil.i(TAG, "onReceiveTransportingWithRecordData ")
        if (successFlag != 1) {
            CommonLogUtil.i(TAG, "onReceiveStartRecord successFlag:$successFlag")
            return
        }
        if (buff == null || buff.size < CMD_DATA_FIRST_P + 4 + 1) {
            CommonLogUtil.e(TAG, "parseWifiOnlineTransfer data illegal")
            return
        }
        CommonLogUtil.d(
            TAG,
            "onReceiveTransportingWithRecordData raw hex: " + CommonUtils.bytesToHexString(buff, buff.size)
        )
        val valueMap = HashMap<String, Int>()
        var index = CMD_DATA_FIRST_P
        val startTime = readIntLittleEndian(buff, index)
        index += 4
        try {
            valueMap["time"] = startTime
            // The duration is read only when at least 17 bytes exist. If it is absent, the index
            // stays at 13, so the append flag is then taken from offset 13.
            if (buff.size >= index + 4) {
                val duration = readIntLittleEndian(buff, index)
                index += 4
                valueMap["duration"] = duration
            } else {
                valueMap["duration"] = 0
            }
            val append = if (buff.size > index) {
                buff[index].toInt()
            } else {
                0
            }
            valueMap["isAppendPreAudio"] = append
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "old package parseWifiOnlineTransfer hasnot duration : " + e.message)
            valueMap["duration"] = 0
        }
        val appendPreAudio = valueMap["isAppendPreAudio"]
        // Only a flag of exactly 1 means the recording is appended to earlier audio; a missing
        // entry counts as false.
        val isAppendPreAudio = appendPreAudio != null && appendPreAudio == 1
        callback.onStartTransportingRecord(startTime, isAppendPreAudio)
    }
    /**
     * Passes straight through to fileTransportImp; both flags default to false.
     */
    fun prepareSaveFile(fileSavePath: String, isRealtime: Boolean = false, isAppendPreAudio: Boolean = false) {
        fileTransportImp.prepareSaveFile(fileSavePath, isRealtime, isAppendPreAudio)
    }

    /**
     * Stored here and also pushed to fileTransportImp on every assignment, so the two values match
     * only when they are set through this property.
     */
    var realtimeTransfer = false
        set(isRealtime) {
            field = isRealtime
            fileTransportImp.setRealtimeTransfer(isRealtime)
        }
    fun getIsTransferring(): Boolean = fileTransportImp.getIsTransferring()

    fun setIsTransferring(transfer: Boolean) {
        fileTransportImp.setIsTransferring(transfer)
    }

    /**
     * Has no backing field; reads and writes go straight to fileTransportImp.
     */
    var isTransferring: Boolean
        get() = getIsTransferring()
        set(transfer) = setIsTransferring(transfer)

    /**
     * Drops packets that fail isValidPacket with a 10-byte minimum, then takes the prefix from
     * byte 5, the command from byte 6 and the success flag from the low half of byte 4.
     */
    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        if (!isValidPacket(data, length, CMD_DATA_FIRST_P + 1, TAG)) {
            return
        }
        val prefixID = data[5]
        // Only prefixes 24, 26 and 27 are handled; every other prefix is dropped.
        if (24 != prefixID.toInt() &&
            26 != prefixID.toInt() &&
            27 != prefixID.toInt()
        ) {
            return
        }
        val cmdID = data[6]
        if (26 == prefixID.toInt()) {
            val commandCode = cmdID.toInt() and 0xFF // 将 Byte 转为无符号 Int
            // Commands 1 to 5 under prefix 26 are dropped here and never reach fileTransportImp.
            if (commandCode in 1..5) {
                CommonLogUtil.d(TAG, "\u23E9 Skipping WiFi command 0x${commandCode.toString(16)}, handled by WifiMessageDispatch")
                return
            }
        }
        val successFlag = getLowFour(data[4])
        val status = getHighFour(data[4])
        // Prefix 24 with any command other than -126 falls through every branch and is ignored.
        if (24 == prefixID.toInt() && -126 == cmdID.toInt()) {
            onReceiveAudioStatusChanged(data, cmdID)
        } else if (prefixID.toInt() == 26) {
            if (cmdID.toInt() == 15) {
                onReceiveBTStatusChanged(successFlag)
            } else if (cmdID.toInt() == 6) {
                onReceiveAudioStatusChanged(data, cmdID)
            } else if (cmdID.toInt() == 14) {
                onReceiveOfflineFileList(data)
            } else {
                fileTransportImp.onReceiveFullPackage(data, length)
            }
        } else if (prefixID.toInt() == 27) {
            // Prefix 27 has its own command 14, the list with end times; everything else goes to
            // fileTransportImp.
            if (cmdID.toInt() == 14) {
                onReceiveOfflineFileWithEndTimeList(data)
            } else {
                fileTransportImp.onReceiveFullPackage(data, length)
            }
        }
    }
}
