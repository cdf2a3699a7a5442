/*
 * Parses complete device-log response packets and passes each decoded result to the
 * OnDeviceLogCallback given at construction. onReceiveFullPackage checks the packet, accepts only
 * command type 0xFF at byte 5, reads the command id at byte 6 and the success flag at byte 4, then
 * routes by id to one private handler. Each handler logs and calls one callback method. The list
 * and dump handlers also decode little-endian fields at fixed offsets, and report failure with
 * zeroed values when the array is too short. No state is kept between packets.
 */
package com.dortevex.soundcore.spplink.service.devicelog

import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

class DeviceLogDispatch(val mCallback: OnDeviceLogCallback) : OnReceiveFullPackage {

    override fun onReceiveFullPackage(
        data: ByteArray,
        length: Int
    ) {
        // The required length passed is CMD_DATA_FIRST_P + 1, which is 10, and the header bytes 4
        // to 6 read next lie below that index.
        if (!CommonUtils.isValidPacket(
                data,
                length,
                CMD_DATA_FIRST_P + 1,
                TAG
            )
        ) {
            return
        }

        // byte 5: command type (0xFF = device log), byte 6: command id, byte 4: success flag
        if (-1 == data[5].toInt()) {
            // Only byte 5 equal to 0xFF, which a signed Kotlin Byte holds as -1, reaches this
            // block; packets of other command types are dropped without any callback.
            val cmdId = data[6]
            // Only the value 1 counts as success; 0, 2 or any other value is treated as failure.
            val isSuccess = data[4].toInt() == 1
            CommonLogUtil.i(
                TAG,
                "onReceive DeviceLog Package, commandId:0x" + cmdId.toString(
                    16
                ) + ", success:" + isSuccess
            )

            when (cmdId.toInt()) {
                0x20 -> {
                    onReceiveDeviceLogEnableCollection(isSuccess)
                }
                0x21 -> {
                    onReceiveDeviceLogRequestList(isSuccess, data)
                }
                0x22 -> {
                    // The code comes from the same byte 4 that set isSuccess, so it is not a
                    // separate field.
                    val code = CommonUtils.byteToInt(data[4])
                    onReceiveDeviceLogTransferResult(isSuccess, code)
                }
                0x23 -> {
                    onReceiveDeviceLogDumping(isSuccess, data)
                }
                0x27 -> {
                    onReceiveDeviceLogDeleteResult(isSuccess)
                }
                else -> {
                    // Unknown ids are only logged and no callback fires.
                    CommonLogUtil.w(TAG, "Unknown DeviceLog commandId:0x" + cmdId.toString(16))
                }
            }
        }
    }

    private fun onReceiveDeviceLogEnableCollection(isSuccess: Boolean) {
        CommonLogUtil.i(TAG, "onReceiveDeviceLogEnableCollection: success=$isSuccess")
        mCallback.onDeviceLogEnableCollectionResult(isSuccess)
    }

    private fun onReceiveDeviceLogRequestList(isSuccess: Boolean, dataByte: ByteArray) {
        if (!isSuccess) {
            CommonLogUtil.e(TAG, "onReceiveDeviceLogRequestList: failed")
            // This failure report has the same shape as the two length failures below, so a caller
            // cannot tell which case happened.
            mCallback.onDeviceLogRequestListResult(false, 0, emptyList(), false)
            return
        }

        CommonLogUtil.i(
            TAG,
            "onReceiveDeviceLogRequestList: raw hex: " + CommonUtils.bytesToHexString(
                dataByte,
                dataByte.size
            )
        )
        // 9-10 fileCount, 11 system(Byte: 0 or 1), 12+ fileInfos
        val minLength = CMD_DATA_FIRST_P + 1 + 2 + 1
        // The minimum is 9 + 1 + 2 + 1 = 13 bytes, enough for the count and the status byte.
        if (dataByte.size < minLength) {
            CommonLogUtil.e(
                TAG,
                "onReceiveDeviceLogRequestList: data illegal, expected minimum length: $minLength, actual: ${dataByte.size}"
            )
            mCallback.onDeviceLogRequestListResult(false, 0, emptyList(), false)
            return
        }

        val fileCount = CommonUtils.readShortLittleEndian(dataByte, 9)
        val logCollectionStatus = (CommonUtils.byteToInt(dataByte[11]) == 1)

        // Each file entry takes 8 bytes; for example, fileCount 2 gives 13 + 16 = 29 bytes
        // required.
        val expectedLength = CMD_DATA_FIRST_P + 1 + 2 + 1 + fileCount * 8
        if (dataByte.size < expectedLength) {
            CommonLogUtil.e(
                TAG,
                "onReceiveDeviceLogRequestList: data illegal for file count, expected full length: $expectedLength, actual: ${dataByte.size}"
            )
            mCallback.onDeviceLogRequestListResult(false, 0, emptyList(), false)
            return
        }

        val fileList = mutableListOf<DeviceLogFileInfo>()
        // Entries start right after the status byte at index 11. With fileCount 2 they are read at
        // offsets 12 and 20.
        var dataOffset = CMD_DATA_FIRST_P + 1 + 2  // 12

        for (i in 0 until fileCount) {
            if (dataOffset + 8 > dataByte.size) {
                CommonLogUtil.w(TAG, "onReceiveDeviceLogRequestList: incomplete file data at index $i")
                break
            }

            // Each entry holds two little-endian Ints: the start time at the offset and the end
            // time 4 bytes later.
            val fileTimestamp = CommonUtils.readIntLittleEndian(dataByte, dataOffset)

            val fileEndTimestamp = CommonUtils.readIntLittleEndian(dataByte, dataOffset + 4)

            val fileInfo = DeviceLogFileInfo(fileTimestamp, fileEndTimestamp)
            fileList.add(fileInfo)

            CommonLogUtil.d(
                TAG,
                "File $i: timestamp=$fileTimestamp, endTime=$fileEndTimestamp"
            )

            dataOffset += 8
        }

        CommonLogUtil.i(
            TAG,
            "onReceiveDeviceLogRequestList: success=true, fileCount=$fileCount, logCollectionStatus=$logCollectionStatus"
        )
        // The fileCount passed on is the value read from the header, not fileList.size.
        mCallback.onDeviceLogRequestListResult(true, fileCount, fileList, logCollectionStatus)
    }

    private fun onReceiveDeviceLogTransferResult(isSuccess: Boolean, code: Int) {
        CommonLogUtil.i(TAG, "DeviceLogTransfer result: $isSuccess, code: $code")
        mCallback.onDeviceLogTransferResult(isSuccess, code)
    }

    /**
     * isSuccess is not checked here, so failure replies are still parsed and the flag is passed on
     * unchanged.
     */
    private fun onReceiveDeviceLogDumping(isSuccess: Boolean, dataByte: ByteArray) {


        // 20 bytes cover every fixed field up to index 18 plus index 19, where fragment data
        // begins.
        if (dataByte.size < 20) { 
            CommonLogUtil.e(TAG, "onReceiveDeviceLogDumping: data illegal")
            mCallback.onDeviceLogDumping(false, 0, 0, 0, 0, byteArrayOf())
            return
        }

        CommonLogUtil.i(
            TAG,
            "onReceiveDeviceLogDumping raw hex: " + CommonUtils.bytesToHexString(
                dataByte,
                dataByte.size
            )
        )
        // 9 packetSequence
        val packetSequence = CommonUtils.byteToInt(dataByte[9])
        // 11-14 fileTimestamp
        val fileTimestamp = CommonUtils.readIntLittleEndian(dataByte, 11)
        // 15 status
        val transferStatus = CommonUtils.byteToInt(dataByte[15])
        // 16 progress
        val progress = CommonUtils.byteToInt(dataByte[16])
        // 17-18 fragmentLength
        val fragmentLength = CommonUtils.readShortLittleEndian(dataByte, 17)
        // 19- fragmentData
        val fragmentData = if (19 + fragmentLength <= dataByte.size) {
            // Example: with a 30-byte array and fragmentLength 11, bytes 19 to 29 are copied; a
            // length of 12 would overflow and take the else branch.
            dataByte.sliceArray(19 until 19 + fragmentLength)
        } else {
            CommonLogUtil.w(
                TAG,
                "onReceiveDeviceLogDumping: fragment data truncated, requested=$fragmentLength, available=${dataByte.size - 19}"
            )
            // A truncated fragment becomes an empty array, but isSuccess is still passed on
            // unchanged.
            byteArrayOf()
        }

        CommonLogUtil.i(
            TAG,
            "onReceiveDeviceLogDumping parsed - packetSeq=$packetSequence, timestamp=$fileTimestamp, transferStatus=$transferStatus, progress=$progress%, fragmentLength=$fragmentLength"
        )
        mCallback.onDeviceLogDumping(
            isSuccess, packetSequence, fileTimestamp,
            transferStatus, progress, fragmentData
        )
    }

    private fun onReceiveDeviceLogDeleteResult(isSuccess: Boolean) {
        CommonLogUtil.i(TAG, "DeviceLogDelete result: $isSuccess")
        mCallback.onDeviceLogDeleteResult(isSuccess)
    }

    companion object {
        const val TAG = "DeviceLogDispatch"
        /**
         * This is the index where the command payload starts; the list handler reads fileCount
         * from here.
         */
        const val CMD_DATA_FIRST_P = 9
    }
}
