/*
 * Scans a received .opus file in 166-byte packets and decodes the first four bytes of each packet
 * as a little-endian sequence number. From these it gives either the byte size implied by the
 * highest number or the set of all numbers present. Both scans return 0 or an empty set when the
 * path lacks the .opus suffix or the file does not exist. On any exception they log it and return
 * what was gathered so far. The companion's INSTANCE backs the two static entry points, which
 * forward to the private methods.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.utils.LogUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.max

/**
 * In transport opus file, each package starts with a 4-byte little-endian uint32 sequence number
 */
class TransportAudioFileHelper {
    companion object {
        const val TAG = "TransportAudioFileHelper"

        //the constant value of data packet size
        const val PACKAGE_SIZE = 166

        const val INPUT_DATA_SIZE = 176

        val INSTANCE = TransportAudioFileHelper()

        fun getFileTransportedSize(filePath: String): Int {
            return INSTANCE.getFileTransportedSize(filePath)
        }

        fun getReceivedPackageSequences(filePath: String): MutableSet<Int> {
            return INSTANCE.getReceivedPackageSequences(filePath)
        }
    }

    /**
     * get file data size
     */
    private fun getFileTransportedSize(filePath: String): Int {
        LogUtil.i(TAG, "start get file $filePath transported size")
        // Starts at 0, so a file whose numbers are all zero or negative (high byte 0x80 or more)
        // reports 0.
        var maxIndex = 0
        if (!filePath.endsWith(".opus")) {
            LogUtil.e(TAG, "$filePath is not correct")
            return 0
        }
        val audioFile = File(filePath)
        if (!audioFile.exists()) {
            LogUtil.e(TAG, "$filePath is not exists")
            return 0
        }
        try {
            BufferedInputStream(FileInputStream(audioFile)).use { input ->
                val buffer = ByteArray(PACKAGE_SIZE)
                var bytesRead: Int
                while (input.read(buffer).also {
                        bytesRead = it
                    } != -1) {
                    // A tail shorter than four bytes makes data[3] throw; the catch below then
                    // keeps the maximum found so far.
                    val data = buffer.copyOf(bytesRead)
                    // Read 4-byte uint32 frameIndex (little-endian)
                    val frameIndex =
                        (data[0].toInt() and 0xFF) or
                                ((data[1].toInt() and 0xFF) shl 8) or
                                ((data[2].toInt() and 0xFF) shl 16) or
                                ((data[3].toInt() and 0xFF) shl 24)
                    // For example, bytes 05 01 00 00 decode to 5 + (1 shl 8) = 261.
                    maxIndex = max(maxIndex, frameIndex)
                }
            }
            LogUtil.d(TAG, "maxFrameIndex:${maxIndex}")
        } catch (e: Exception) {
            LogUtil.e(TAG,"get file transported size error:${e.message}")
        }
        // Multiplies the highest index by 166, so 261 gives 43326. This is Int arithmetic, so
        // indices above 12936648 wrap.
        return maxIndex * PACKAGE_SIZE
    }

    /**
     * 从本地文件读取所有已接收的包序列号（SN）
     *
     * @param filePath 本地文件路径
     * @return 已接收的包序列号集合
     */
    private fun getReceivedPackageSequences(filePath: String): MutableSet<Int> {
        // Because this is a set, a sequence number that appears more than once in the file is
        // counted once.
        val receivedSN = mutableSetOf<Int>()
        LogUtil.i(TAG, "start get received package sequences from file $filePath")

        if (!filePath.endsWith(".opus")) {
            LogUtil.e(TAG, "$filePath is not correct")
            return receivedSN
        }

        val audioFile = File(filePath)
        if (!audioFile.exists()) {
            LogUtil.e(TAG, "$filePath is not exists")
            return receivedSN
        }

        try {
            BufferedInputStream(FileInputStream(audioFile)).use { input ->
                val buffer = ByteArray(PACKAGE_SIZE)
                var bytesRead: Int
                while (input.read(buffer).also {
                        bytesRead = it
                    } != -1) {
                    // 只处理完整的数据包
                    if (bytesRead >= PACKAGE_SIZE) {
                        // 提取SN（前4字节）
                        val sn =
                            (buffer[0].toInt() and 0xFF) or
                                    ((buffer[1].toInt() and 0xFF) shl 8) or
                                    ((buffer[2].toInt() and 0xFF) shl 16) or
                                    ((buffer[3].toInt() and 0xFF) shl 24)
                        receivedSN.add(sn)
                    } else if (bytesRead >= 4) {
                        // 处理最后一个不完整的包，但至少包含4字节的SN
                        val sn =
                            (buffer[0].toInt() and 0xFF) or
                                    ((buffer[1].toInt() and 0xFF) shl 8) or
                                    ((buffer[2].toInt() and 0xFF) shl 16) or
                                    ((buffer[3].toInt() and 0xFF) shl 24)
                        // A final chunk of 4 to 165 bytes still adds its number before the scan
                        // ends; a chunk of fewer than 4 bytes ends the scan with nothing added.
                        receivedSN.add(sn)
                        break
                    } else {
                        break
                    }
                }
            }
            LogUtil.i(TAG, "Read ${receivedSN.size} package sequences from file")
        } catch (e: Exception) {
            LogUtil.e(TAG, "get received package sequences error:${e.message}")
        }
        return receivedSN
    }
}
