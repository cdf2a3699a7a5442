package com.dortevex.soundcore.spplink.service.devicelog

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

class DeviceLogEventSendManager(val device: SoundcoreDevice) {

    companion object {
        private const val TAG = "DeviceLogEventSendManager"

        /**
         * Bytes 5 and 6 hold the type and id at the same positions DeviceLogDispatch reads them
         * from replies.
         */
        fun getHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
            return byteArrayOf(
                0x08,
                0xEE.toByte(),
                0,
                0,
                0,
                cmdType,
                cmdId
            )
        }
    }

    /**
     * enable/disable log collection
     * @param enable true to enable, false to disable
     * @param isEncrypt true to encrypt, false to not encrypt
     * @param logLevel log level
     * @param logModule log module
     */
    fun setDeviceLogEnableCollection(
        enable: Boolean,
        isEncrypt: Boolean,
        logLevel: Int,
        logModule: Int
    ) {
        CommonLogUtil.i(
            TAG, "${device.mMacAddress.toLogSafeMac()} setDeviceLogEnableCollection " +
                    "enable=$enable, encrypt=$isEncrypt, logLevel=$logLevel, logModule=$logModule"
        )
        // toByte keeps only the low 8 bits, so a logLevel of 256 is sent as 0.
        val data = byteArrayOf(
            if (enable) 0x01 else 0x00,      // enable: 00=disable, 01=enable
            if (isEncrypt) 0x01 else 0x00,   // encrypt: 00=do not encrypt, 01=encrypt
            logLevel.toByte(),              // logLevel
            logModule.toByte()              // logModule
        )
        device.sendCommand(
            getHeaderByCmdTypeID(
                (-1).toByte(),
                0x20
            ), data
        )
    }

    /**
     * request device log file list
     */
    fun requestDeviceLogList() {
        CommonLogUtil.i(TAG, "${device.mMacAddress.toLogSafeMac()} requestDeviceLogList")
        // This request carries no payload.
        device.sendCommand(
            getHeaderByCmdTypeID(
                (-1).toByte(),
                0x21
            
            ), ByteArray(0)
        )
    }

    /**
     * set device log transfer
     * @param enable true to enable transfer, false to disable
     * @param fileIds int array of file IDs to transfer
     */
    fun setDeviceLogTransfer(enable: Boolean, fileIds: IntArray) {
        val fileCount = fileIds.size
        CommonLogUtil.i(
            TAG, "${device.mMacAddress.toLogSafeMac()} setDeviceLogTransfer " +
                    "enable=$enable, operation=${if (enable) 1 else 0}, fileCount=$fileCount"
        )
        // 2 fixed bytes plus 4 per id. For example, 3 ids give 14 bytes.
        val dataLength = 2 + fileCount * 4
        val data = ByteArray(dataLength).apply {
            this[0] = if (enable) 0x01 else 0x00     // operation: 00=Cancel transfer, 01=Start transfer
            // The count field is one byte, so only fileCount modulo 256 is sent.
            this[1] = fileCount.toByte()                    // fileCount
            for (i in fileIds.indices) {
                val fileID = fileIds[i]
                // Each id is written little-endian: 0x12345678 becomes 78 56 34 12.
                this[2 + i * 4] = (fileID and 0xFF).toByte()
                this[3 + i * 4] = ((fileID shr 8) and 0xFF).toByte()
                this[4 + i * 4] = ((fileID shr 16) and 0xFF).toByte()
                this[5 + i * 4] = ((fileID shr 24) and 0xFF).toByte()
            }
        }

        device.sendCommand(
            getHeaderByCmdTypeID(
                (-1).toByte(),
                0x22
            ), data
        )
    }

    /**
     * delete device log file
     * @param fileID file ID to delete
     */
    fun deleteDeviceLogFile(fileID: Int) {
        CommonLogUtil.i(
            TAG, "${device.mMacAddress.toLogSafeMac()} deleteDeviceLogFile "
                    + "fileID=$fileID"
        )
        device.sendCommand(
            getHeaderByCmdTypeID(
                (-1).toByte(),
                0x27
            
            ), CommonUtils.intToByteArrayLittleEndian(fileID)
        )
    }
}
