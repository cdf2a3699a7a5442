/*
 * Turns recording actions on one device into command frames and passes each frame to
 * device.sendCommand. Every frame starts with a seven-byte header, followed by the payload. The
 * header's first five bytes are fixed, and its last two are the command type and id. The header
 * comes from a stored constant or from getHeaderByCmdTypeID. Each method only builds a payload,
 * logs and sends.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.getReceivedSn
import com.dortevex.soundcore.spplink.platform
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

class AudioEventSendManager(val device: SoundcoreDevice) {
    fun getAllAudioRecordFiles(page: Int) {
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} getAllAudioRecordFiles page : $page.")
        // The payload is the page number packed into two bytes by intTo2BytesLittleEndian; header
        // type 0x1A is 26 and id 0x0E is 14.
        device.sendCommand(AUDIO_TRANSPORT, CommonUtils.intTo2BytesLittleEndian(page))
    }

    fun getAllAudioRecordFilesWithEndTime(page: Int) {
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} getAllAudioRecordFilesWithEndTime page : $page.")
        // Same page payload as getAllAudioRecordFiles; only the header type differs, 0x1B (27)
        // instead of 26.
        device.sendCommand(AUDIO_TRANSPORT_WITH_FILE_END_TIME, CommonUtils.intTo2BytesLittleEndian(page))
    }

    /**
     * 暂停录音.
     * cmd type:24
     * cmd id:130
     * data:2
     */
    fun pauseRecord() {
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} pauseRecord.")
        device.sendCommand(AUDIO_CONTROL, byteArrayOf(2))
    }

    /**
     * 开始录音.
     * cmd type:24
     * cmd id:130
     * data:1
     */
    fun startRecord() {
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} startRecord.")
        device.sendCommand(AUDIO_CONTROL, byteArrayOf(1))
    }

    fun deleteFile(fileID: Int) {
        // Type 26, id 16. The payload is the file id packed by intToByteArrayLittleEndian, and the
        // log line is written only after the send call returns.
        device.sendCommand(
            getHeaderByCmdTypeID(
                26,
                16
            ), CommonUtils.intToByteArrayLittleEndian(fileID)
        )
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} delete file id=$fileID")
    }

    /**
     * 开启蓝牙传输音频文件.
     * cmd type:26
     * cmd id:7
     * data:file full size(4 bytes) + file name(4 bytes) + realtime flag(1byte)
     */
    fun startTransportAudioFile(fileName: Int, filePath: String, realtimeFlag: Byte) {
        CommonLogUtil.i(
            TAG,
            "fileData: start get file head info , file name : $fileName  realtimeFlag=$realtimeFlag"
        )
        // Layout: bytes 0 to 3 hold the transfer size, bytes 4 to 7 the file name number and byte
        // 8 the realtime flag.
        val dataLength = 9
        val data = ByteArray(dataLength)
        // The size is getAppendIdFileSize of getReceivedSn(filePath), narrowed with toInt before
        // packing.
        val transferSize = CommonUtils.getAppendIdFileSize(getReceivedSn(filePath))
        CommonLogUtil.i(TAG, "transferSize : $transferSize")
        val fileFullSize = CommonUtils.intToByteArrayLittleEndian(transferSize.toInt())
        val fileNameData = CommonUtils.intToByteArrayLittleEndian(fileName)
        CommonUtils.arraycopy(fileFullSize, 0, data, 0, 4)
        CommonUtils.arraycopy(fileNameData, 0, data, 4, 4)
        data[8] = realtimeFlag
        // The third argument is false only when realtimeFlag is 1: flag 0 or 2 sends true, flag 1
        // sends false.
        device.sendCommand(
            getHeaderByCmdTypeID(
                26,
                7
            ), data, realtimeFlag != 1.toByte()
        )
    }

    /**
     * 开始传输录音文件.
     * cmd type:26
     * cmd id:15
     * data:1 byte(1表示IOS)
     */
    fun startBTTransport() {
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} start transport data by spp.")
        // Exact, case-sensitive match: only the string iOS yields 1, and anything else, including
        // ios, yields 0.
        val platformFlag = if ("iOS" == platform()) 1.toByte() else 0.toByte()
        device.sendCommand(
            getHeaderByCmdTypeID(
                26,
                15
            ), byteArrayOf(platformFlag)
        )
    }

    /**
     * 停止传输录音文件.
     * cmd type:26
     * cmd id:17
     * data:1 byte(1表示IOS)
     */
    fun stopBTTransport() {
        CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} stop transport data by spp.")
        // Same platform flag rule as startBTTransport; only the command id differs, 17 instead of
        // 15.
        val platformFlag = if ("iOS" == platform()) 1.toByte() else 0.toByte()
        device.sendCommand(
            getHeaderByCmdTypeID(
                26,
                17
            ), byteArrayOf(platformFlag)
        )
    }

    companion object {
        private const val TAG = "AudioManager"
        /**
         * Type 0x18 is 24 and id 0x82 is 130, matching the doc comments on startRecord and
         * pauseRecord.
         */
        private val AUDIO_CONTROL = byteArrayOf(
            0x08.toByte(),
            0xEE.toByte(),
            0x00,
            0x00,
            0x00,
            0x18,
            0x82.toByte()
        )
        private val AUDIO_TRANSPORT = byteArrayOf(
            0x08.toByte(),
            0xEE.toByte(),
            0x00,
            0x00,
            0x00,
            0x1A,
            0x0E
        )
        private val AUDIO_TRANSPORT_WITH_FILE_END_TIME = byteArrayOf(
            0x08.toByte(),
            0xEE.toByte(),
            0x00,
            0x00,
            0x00,
            0x1B,
            0x0E
        )

        /**
         * Builds the same five leading bytes as the stored constants; for example, (26, 7) gives
         * 08 EE 00 00 00 1A 07.
         */
        fun getHeaderByCmdTypeID(cmdTypeID: Byte, cmdID: Byte): ByteArray {
            return byteArrayOf(0x08.toByte(), 0xEE.toByte(), 0x00, 0x00, 0x00, cmdTypeID, cmdID)
        }
    }

}
