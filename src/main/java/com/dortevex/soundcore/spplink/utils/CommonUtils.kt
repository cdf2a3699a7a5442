/*
 * Holds stateless byte helpers for the device protocol: unsigned conversion, hex encoding and
 * decoding, the same additive checksum as CheckSumUtil, big- and little-endian packing and
 * reading, bounds-checked array copies and a packet header check. getTimeZoneData combines these
 * to build the 5-byte D3200 payload, a little-endian UTC timestamp followed by a timezone code
 * derived from the system offset. The readers use require, so bad offsets throw
 * IllegalArgumentException, while the checksum helpers return 0 or false instead of throwing.
 */
package com.dortevex.soundcore.spplink.utils

import com.dortevex.soundcore.spplink.service.auth.utils.getSystemTimeZoneOffsetSeconds

class CommonUtils {
    companion object {
        /**
         * Indexed by a nibble value 0..15 to get its uppercase hex digit.
         */
        val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
        /**
         * Maps a signed byte to 0..255 by adding 256 to negatives; byte 0xF0 is -16 as a Byte and
         * becomes 240.
         */
        fun byteToInt(data: Byte): Int {
            val decimal = data.toInt()
            return if (decimal < 0) {
                256 + decimal
            } else {
                decimal
            }
        }

        /**
         * Keeps only the low 8 bits, so a checksum total of 300 becomes 44 (0x2C), and results
         * 128..255 come out as negative Byte values.
         */
        fun intToByte(data: Int): Byte {
            return (data and 0xFF).toByte()
        }

        // ==================== 字节解析常量 ====================
        private const val BYTE_MASK = 0xFF
        private const val SHORT_SHIFT_8 = 8
        private const val INT_SHIFT_16 = 16

        fun getHighFour(data: Byte): Int {
            // `and` and `shr` are infix calls evaluated left to right, so this is (value and 240)
            // shr 4; 0xA7 gives 0xA0 and then 10.
            return byteToInt(data) and 240 shr 4
        }

        fun getLowFour(data: Byte): Int {
            // Low nibble only; 0xA7 gives 7.
            return byteToInt(data) and 15
        }

        /**
         * 获取当前系统时区偏移（秒）
         */
        private val currentTimeZoneOffsetSeconds: Int
            get() = getSystemTimeZoneOffsetSeconds()

        /**
         * 获取D3200指令的时区数据（Little Endian格式）
         * 时区码 = (时区偏移（小时）+ 12) × 2
         */
        fun getTimeZoneData(timeStamp: UInt): ByteArray {
            val timeZoneSeconds = currentTimeZoneOffsetSeconds
            // Dividing by a Double keeps half-hour zones: +5:30 is 5.5 hours.
            val timeZoneHours = timeZoneSeconds / 3600.0  // 使用浮点数精确计算，支持30分钟偏移
            // Code = (12 + hours) * 2, so UTC+8 gives 40, UTC+5:30 gives 35, UTC-5 gives 14 and
            // UTC-12 gives 0; toInt truncates, so +5:45 gives 35.5 and then 35.
            val timeZoneData = ((12 + timeZoneHours) * 2).toInt()

            // 转换为Little Endian格式的字节数组
            val timeStampBytes = uintToByteArrayLittleEndian(timeStamp)

            // 日志输出
            CommonLogUtil.i("DeviceEventSendManager", "D3200 UTC timestamp: ${timeStamp}")
            CommonLogUtil.i("DeviceEventSendManager", "D3200 timezone offset hours: $timeZoneHours")
            CommonLogUtil.i("DeviceEventSendManager", "D3200 sending UTC timestamp: ${timeStamp}")
            CommonLogUtil.i("DeviceEventSendManager", "D3200 timezone code: $timeZoneData")

            // Timestamp bytes come first, then the code as one byte, 5 bytes in all; 0x12345678 at
            // UTC+8 gives 78 56 34 12 28.
            val commandData = timeStampBytes + byteArrayOf(timeZoneData.toByte())
            CommonLogUtil.i("DeviceEventSendManager", "D3200 command data: UTC timestamp (4 bytes) + timezone (1 byte) = ${bytesToHexString(commandData, commandData.size)}")

            return commandData
        }

        /**
         * Takes two characters per byte and ignores a trailing odd character; "A1FF" gives [0xA1,
         * 0xFF], and a non-hex pair makes toInt(16) throw NumberFormatException.
         */
        fun hexToByteArray(hexString: String): ByteArray {
            val len = hexString.length
            val data = ByteArray(len / 2)
            for (i in data.indices) {
                data[i] = ((hexString.substring(i * 2, i * 2 + 2)).toInt(16) and 0xff).toByte()
            }
            return data
        }

        fun bytesToHexString(bytes: ByteArray, length: Int): String {
            // Only the first length bytes are encoded, each as its high nibble then its low
            // nibble; a length above bytes.size throws an index exception.
            val hexChars = CharArray(length * 2)
            for (j in 0 until length) {
                val v: Int = bytes[j].toInt() and 0xFF
                hexChars[j * 2] = HEX_ARRAY[v ushr 4]
                hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
            }
            return hexChars.concatToString()
        }

        fun getCheckSum(data: ByteArray?): Byte {
            // Sums bytes as unsigned values and keeps the low 8 bits: [0x80, 0x90] sums to 272 and
            // yields 0x10. Null yields 0.
            if (data == null) return 0
            var checksum = 0
            for (aRealData: Byte in data) checksum += byteToInt(aRealData)
            return intToByte(checksum)
        }

        /**
         * 计算数组某一段的校验和
         */
        fun getNewCheckSum(data: ByteArray?, offset: Int, length: Int): Byte {
            var checksum = 0
            // Any bad range, including length 0, returns 0 rather than throwing.
            if (data == null || offset < 0 || length <= 0 || offset + length > data.size) {
                return 0
            }
            val end = offset + length
            for (i in offset until end) {
                checksum += byteToInt(data[i])
            }
            return intToByte(checksum)
        }

        fun getWithCheckSumData(data: ByteArray): ByteArray {
            val cmdLength = data.size
            // The result is one byte longer, with the checksum of the whole input in the last
            // slot.
            val cmdCheckSum = ByteArray(cmdLength + 1)
            arraycopy(data, 0, cmdCheckSum, 0, cmdLength)
            cmdCheckSum[cmdLength] = getCheckSum(data)
            return cmdCheckSum
        }

        /**
         * 校验数据是否合法,使用最新的校验方法
         */
        fun isNewLegallyCmd(data: ByteArray?): Boolean {
            if (data == null || data.isEmpty()) return false
            val cmdLength = data.size
            // Sums everything except the trailing byte; for a one-byte array the range is empty,
            // the sum is 0, and the packet passes only if that byte is 0.
            val checksum = getNewCheckSum(data, 0, data.size - 1)
            return checksum == data[cmdLength - 1]
        }

        fun uintToByteArray(a: UInt): ByteArray {
            // Big-endian: 0x12345678 gives 12 34 56 78.
            return byteArrayOf(
                ((a shr 24) and 0xFFu).toByte(),  // Most significant byte
                ((a shr 16) and 0xFFu).toByte(),   // Second most significant byte
                ((a shr 8) and 0xFFu).toByte(),    // Second least significant byte
                (a and 0xFFu).toByte()             // Least significant byte
            )
        }

        /**
         * 将UInt转换为Little Endian格式的字节数组
         * 用于D3200时区指令的UTC时间戳转换
         */
        fun uintToByteArrayLittleEndian(value: UInt): ByteArray {
            // Reverse of uintToByteArray: 0x12345678 gives 78 56 34 12.
            return byteArrayOf(
                (value and 0xFFu).toByte(),            // Lowest byte (LSB first)
                ((value shr 8) and 0xFFu).toByte(),    // Second lowest byte
                ((value shr 16) and 0xFFu).toByte(),   // Second highest byte
                ((value shr 24) and 0xFFu).toByte()    // Highest byte (MSB last)
            )
        }

        fun intTo2BytesLittleEndian(value: Int): ByteArray {
            // Only the low 16 bits are written, so 0x1234 gives 34 12, and 70000 (0x11170) gives
            // 70 11 with the top bits dropped.
            return byteArrayOf(
                (value and 0xFF).toByte(),            // Lowest byte (LSB first)
                ((value shr 8) and 0xFF).toByte(),    // Second lowest byte
            )
        }

        fun intToByteArray(a: Int): ByteArray {
            // Same big-endian layout for a signed Int; -1 gives FF FF FF FF.
            return byteArrayOf(
                ((a shr 24) and 0xFF).toByte(),   // Most significant byte
                ((a shr 16) and 0xFF).toByte(),   // Second most significant byte
                ((a shr 8) and 0xFF).toByte(),    // Second least significant byte
                (a and 0xFF).toByte()             // Least significant byte
            )
        }

        /**
         * 将Int转换为Little Endian格式的字节数组 (4字节)
         */
        fun intToByteArrayLittleEndian(value: Int): ByteArray {
            return byteArrayOf(
                (value and 0xFF).toByte(),            // Lowest byte (LSB first)
                ((value shr 8) and 0xFF).toByte(),    // Second lowest byte
                ((value shr 16) and 0xFF).toByte(),   // Second highest byte
                ((value shr 24) and 0xFF).toByte()    // Highest byte (MSB last)
            )
        }

        /**
         * Array copy implementation (Kotlin equivalent of System.arraycopy)
         */
        fun arraycopy(src: ByteArray, srcPos: Int, dest: ByteArray, destPos: Int, length: Int) {
            // All bounds are checked before any element is written, so a rejected call leaves dest
            // unchanged.
            if (srcPos < 0 || destPos < 0 || length < 0) {
                throw IllegalArgumentException("Source position, destination position, and length must be non-negative")
            }
            if (srcPos + length > src.size) {
                throw IllegalArgumentException("Source array does not have enough elements")
            }
            if (destPos + length > dest.size) {
                throw IllegalArgumentException("Destination array does not have enough space")
            }

            for (i in 0 until length) {
                dest[destPos + i] = src[srcPos + i]
            }
        }

        /**
         * Array copy implementation for IntArray
         */
        fun arraycopy(src: IntArray, srcPos: Int, dest: IntArray, destPos: Int, length: Int) {
            // Same checks and element-by-element copy as the ByteArray overload.
            if (srcPos < 0 || destPos < 0 || length < 0) {
                throw IllegalArgumentException("Source position, destination position, and length must be non-negative")
            }
            if (srcPos + length > src.size) {
                throw IllegalArgumentException("Source array does not have enough elements")
            }
            if (destPos + length > dest.size) {
                throw IllegalArgumentException("Destination array does not have enough space")
            }

            for (i in 0 until length) {
                dest[destPos + i] = src[srcPos + i]
            }
        }

        /**
         * 计算追加ID文件大小
         */
        fun getAppendIdFileSize(sn: Long): Long {
            // Allows 166 bytes for each index from 0 through sn, so sn = 2 gives 498.
            return (sn + 1L) * 166L
        }

        /**
         * 计算iOS版本的追加ID文件大小
         */
        private fun getIOSAppendIdFileSize(size: Long): Long {
            // Rounds size down to whole 160-byte blocks and counts 166 per block: 500 gives 3
            // blocks and 498.
            return (size / 160) * 166
        }

        /**
         * 验证数据包完整性的通用方法
         * @param data 需要检查的数据字节数组
         * @param length 数据长度
         * @param minCmdLength 最小命令长度
         * @param tag 日志标签，用于区分不同的调用来源
         * @return 数据是否有效
         */
        fun isValidPacket(data: ByteArray?, length: Int, minCmdLength: Int, tag: String): Boolean {
            // Rejects null first, then a packet whose reported length or real size is below
            // minCmdLength, then one whose first two bytes are not 09 FF. Each rejection is logged
            // under the caller's tag, as an error for null or short input and as a warning for a
            // bad header.
            if (data == null) {
                CommonLogUtil.e(tag, "isValidPacket: data is null")
                return false
            }

            // 检查数据长度，防止越界访问
            if (length < minCmdLength || data.size < minCmdLength) {
                CommonLogUtil.e(tag, "isValidPacket: length too short! len=$length data.size=${data.size}")
                return false
            }

            // 检查包头 (09 FF)
            if ((data[0] != 0x09.toByte()) || (data[1] != 0xFF.toByte())) {
                CommonLogUtil.w(tag, "invalid header [0]=${data[0].toInt()}, [1]=${data[1].toInt()}")
                return false
            }

            return true
        }

        // ==================== 统一的字节解析方法 ====================

        /**
         * 从字节数组读取无符号整数 (Little Endian)
         *
         * @param data 字节数组
         * @param offset 起始位置
         * @return 无符号整数值
         */
        fun readUIntLittleEndian(data: ByteArray, offset: Int): UInt {
            // Reuses the signed reader and reinterprets its bits, so FF FF FF FF gives 4294967295u
            // instead of -1.
            return readIntLittleEndian(data, offset).toUInt()
        }

        /**
         * 从字节数组读取有符号整数 (Little Endian)
         *
         * @param data 字节数组
         * @param offset 起始位置
         * @return 整数值
         */
        fun readIntLittleEndian(data: ByteArray, offset: Int): Int {
            // offset + 3 < size ensures all four bytes exist; a 4-byte array accepts only offset
            // 0.
            require(offset >= 0 && offset + 3 < data.size) {
                "Invalid offset for int read: $offset"
            }
            // Each byte is masked to 0..255 before shifting so sign extension cannot set higher
            // bits; 01 02 03 04 reads as 0x04030201.
            return (data[offset].toInt() and BYTE_MASK) or
                   ((data[offset + 1].toInt() and BYTE_MASK) shl SHORT_SHIFT_8) or
                   ((data[offset + 2].toInt() and BYTE_MASK) shl INT_SHIFT_16) or
                   ((data[offset + 3].toInt() and BYTE_MASK) shl 24)
        }

        /**
         * 从字节数组读取短整数 (Little Endian)
         *
         * @param data 字节数组
         * @param offset 起始位置
         * @return 短整数值
         */
        fun readShortLittleEndian(data: ByteArray, offset: Int): Int {
            require(offset >= 0 && offset + 1 < data.size) {
                "Invalid offset for short read: $offset"
            }
            // The result stays in 0..65535 as a non-negative Int; FF 7F reads as 0x7FFF = 32767.
            return (data[offset].toInt() and BYTE_MASK) or
                   ((data[offset + 1].toInt() and BYTE_MASK) shl SHORT_SHIFT_8)
        }

        /**
         * 从字节数组读取字节数组
         *
         * @param data 字节数组
         * @param offset 起始位置
         * @param length 读取长度
         * @return 新的字节数组
         */
        fun readByteArray(data: ByteArray, offset: Int, length: Int): ByteArray {
            // Length 0 with offset equal to size passes the check and returns an empty array.
            require(offset >= 0 && length >= 0 && offset + length <= data.size) {
                "Invalid offset/length for byte array read: offset=$offset length=$length"
            }
            return data.copyOfRange(offset, offset + length)
        }
    }
}
