/*
 * A stateless singleton of helpers that convert between raw byte arrays and values: 16- and 32-bit
 * integers in big- or little-endian order, IEEE-754 floats, hex and ASCII strings, ARGB colors,
 * and sub-ranges of arrays. Each method works alone, reading only its arguments plus the constant
 * tag and hex alphabet, so calls may come in any order. Bytes are masked with 0xFF before they are
 * combined, so the sign bit of a negative byte does not spread into higher bits. Many overloads
 * differ only in byte order, signedness or letter case, and choosing the wrong one yields a
 * different number or string rather than an error.
 */
package com.dortevex.soundcore.spplink.utils

import android.text.TextUtils
import android.util.Log

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Locale

object BytesUtil {
    /**
     * Log tag used only by the ASCII decoder when it catches an exception.
     */
    val TAG="BytesUtil"
    /**
     * Bytes转str
     *
     * @param bytes byte数组
     * @return String
     */
    fun bytesToString(bytes: ByteArray?, charsetName: String): String {
        try {
            // Null or empty input returns "" without looking up the charset.
            return if (bytes != null && bytes.isNotEmpty()) String(bytes, Charset.forName(charsetName)) else ""
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Folds up to four bytes into an Int: in big-endian mode the first byte ends up most
     * significant, otherwise the loop runs from the last index down. For example [0x01, 0x02]
     * gives 0x0102 = 258 big-endian and 0x0201 = 513 little-endian; an empty array gives 0, and
     * four bytes whose top bit is set give a negative Int.
     */
    fun getIntByBytes(buf: ByteArray, bBigEnding: Boolean): Int {
        require(buf.size <= 4) { "byte array size > 2 !" }
        var r = 0
        if (bBigEnding) {
            for (i in buf) {
                r = r shl 8
                r = r or (i.toInt() and 0x00FF)
            }
        } else {
            for (i in buf.size - 1 downTo 0) {
                r = r shl 8
                r = r or (buf[i].toInt() and 0x00FF)
            }
        }
        return r
    }

    /**
     * Same folding as getIntByBytes, but truncated to Short after every step, so [0xFF, 0xFE]
     * big-endian gives 0xFFFE, which is -2.
     */
    fun getShort(buf: ByteArray, bBigEnding: Boolean): Short {
        require(buf.size <= 2) { "byte array size > 2 !" }
        var r: Short = 0
        if (bBigEnding) {
            for (i in buf) {
                r = (r.toInt() shl 8).toShort()
                r = (r.toInt() or (i.toInt() and 0x00FF)).toShort()
            }
        } else {
            for (i in buf.size - 1 downTo 0) {
                r = (r.toInt() shl 8).toShort()
                r = (r.toInt() or (buf[i].toInt() and 0x00FF)).toShort()
            }
        }
        return r
    }

    /**
     * Parses consecutive pairs of hex digits, so "0aFF" gives [0x0A, 0xFF]; with an odd length the
     * last character is ignored, and a non-hex pair throws NumberFormatException.
     */
    fun toBytes(str: String?): ByteArray {
        if (str != null && str.trim { it <= ' ' } != "") {
            val bytes = ByteArray(str.length / 2)
            for (i in 0 until str.length / 2) {
                val subStr = str.substring(i * 2, i * 2 + 2)
                bytes[i] = subStr.toInt(16).toByte()
            }
            return bytes
        }
        return ByteArray(0)
    }

    /**
     * Reassembles each group of four bytes, lowest byte first, into raw float bits; for example 00
     * 00 80 3F becomes 0x3F800000, which is 1.0f.
     */
    fun byteArrayToFloatArrayLittleEndian(bytes: ByteArray): FloatArray {
        if (bytes.size % 4 != 0) {
            throw IllegalArgumentException("Byte array length must be a multiple of 4")
        }

        val floatArray = FloatArray(bytes.size / 4)
        var byteIndex = 0

        for (i in floatArray.indices) {
            // 小端序：低字节在前，高字节在后
            val intBits = (bytes[byteIndex].toInt() and 0xFF) or
                    ((bytes[byteIndex + 1].toInt() and 0xFF) shl 8) or
                    ((bytes[byteIndex + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[byteIndex + 3].toInt() and 0xFF) shl 24)

            // 将 int 转为 float
            floatArray[i] = Float.fromBits(intBits)

            byteIndex += 4
        }

        return floatArray
    }

    /**
     * Inverse of byteArrayToFloatArrayLittleEndian: 1.0f is written as 00 00 80 3F. Raw bits are
     * used, so NaN payloads are kept as they are.
     */
    fun floatArrayToByteArrayLittleEndian(musicTemp: FloatArray): ByteArray {
        val byteArray = ByteArray(musicTemp.size * 4)
        var byteIndex = 0

        for (value in musicTemp) {
            // 将 float 转为 int 的二进制表示
            val intBits = java.lang.Float.floatToRawIntBits(value)

            // 小端序：低字节在前，高字节在后
            byteArray[byteIndex] = (intBits and 0xFF).toByte()
            byteArray[byteIndex + 1] = ((intBits shr 8) and 0xFF).toByte()
            byteArray[byteIndex + 2] = ((intBits shr 16) and 0xFF).toByte()
            byteArray[byteIndex + 3] = ((intBits shr 24) and 0xFF).toByte()

            byteIndex += 4
        }

        return byteArray
    }

    /**
     * Boxes each byte into an Array<Byte>; null and empty input both return null rather than an
     * empty array. The cast succeeds because every slot has been filled.
     */
    fun byteArrToByteArr(data: ByteArray?): Array<Byte>? {
        if (data != null && data.isNotEmpty()) {
            val array = arrayOfNulls<Byte>(data.size)
            for (i in data.indices) {
                array[i] = data[i]
            }
            return array as Array<Byte>
        }
        return null
    }

    /**
     * Maps the unsigned value 0..255 back to -128..127, for example 0x80 gives 128 and then -128.
     */
    fun byteWithSignToInt(data: Byte): Int {
        val i: Int = data.toInt() and 0XFF
        return if (i > 0x7f) {
            i - 0x100
        } else i
    }

    fun getHighFour(data: Byte): Int {
        // Infix and and shr have equal precedence and group left to right, so this is (data and
        // 0xF0) shr 4; 0xAB gives 10.
        return data.toInt() and 0xf0 shr 4
    }

    fun getLowByteInt(data: Byte, position: Int): Int {
        // Minus binds tighter than the infix calls, so this reads bit (position - 1): position 1
        // is the least significant bit, and 0b0100 with position 3 gives 1.
        return data.toInt() shr position - 1 and 0x01
    }


    /**
     * Alpha is always opaque, and bytes after the third are ignored; [0x12, 0x34, 0x56] gives
     * 0xFF123456, which is a negative Int.
     */
    fun getColorIntFromRGB(rgb: ByteArray): Int {
        if (rgb.size < 3) {
            throw IllegalArgumentException("RGB byte array must contain at least 3 bytes")
        }

        // 将 RGB 合并为一个整数
        val a = 0xFF // 默认透明度
        val r = rgb[0].toInt() and 0xFF
        val g = rgb[1].toInt() and 0xFF
        val b = rgb[2].toInt() and 0xFF

        // 使用 ARGB 格式：AARRGGBB
        return (a shl 24) and 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
    }

    /**
     * Reads four bytes at offset, lowest first, with no bounds check; 78 56 34 12 gives
     * 0x12345678.
     */
    fun byteArrayToInt(b: ByteArray, offset: Int): Int {
        return b[offset].toInt() and 0xFF or (b[offset + 1].toInt() and 0xFF shl 8) or (b[offset + 2].toInt() and 0xFF shl 16) or (b[offset + 3].toInt() and 0xFF shl 24)
    }

    /**
     * Big-endian counterpart of byteArrayToInt: 12 34 56 78 gives 0x12345678.
     */
    fun byteArrayToInt2(b: ByteArray, offset: Int): Int {
        return b[offset].toInt() and 0xFF shl 24 or
                (b[offset + 1].toInt() and 0xFF shl 16) or
                (b[offset + 2].toInt() and 0xFF shl 8) or
                (b[offset+3].toInt() and 0xFF)
    }

    /**
     * Computes the same little-endian value as byteArrayToInt(b, offset).
     */
    fun byteArrayToIntLow(b: ByteArray, offset: Int): Int {
        return b[offset].toInt() and 0xFF or (b[offset + 1].toInt() and 0xFF shl 8) or (b[offset + 2].toInt() and 0xFF shl 16) or (b[offset + 3].toInt() and 0xFF shl 24)
    }

    /**
     * 从 offset 开始按小端序读取4个字节为int
     */
    fun bytesToInt(bytes: ByteArray, offset: Int = 0): Int {
        // Fails with IllegalArgumentException when fewer than four bytes remain after offset.
        require(bytes.size - offset >= 4) { "Not enough bytes to convert to Int" }
        return (bytes[offset].toInt() and 0xFF) or
                ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 3].toInt() and 0xFF) shl 24)
    }

    fun byteArrayToIntWithSign(bytes: ByteArray): Int {
        // Only the low byte is masked, so the high byte's sign extends the result, which makes it
        // a signed 16-bit little-endian read: [0x34, 0x12] gives 0x1234, and [0xFE, 0xFF] gives
        // -2.
        return bytes[0].toInt() and 0xFF or (bytes[1].toInt() shl 8)
    }

    /**
     * Same signed 16-bit combination as the array overload, taking the two bytes directly.
     */
    fun byteArrayToIntWithSign(low: Byte, high: Byte): Int {
        return low.toInt() and 0xFF or (high.toInt() shl 8)
    }

    /**
     * Widens to Long so a 32-bit little-endian value stays unsigned: FF FF FF FF gives 4294967295
     * instead of -1.
     */
    fun byteArrayToIntNoSignLow(b: ByteArray, offset: Int): Long {
        return b[offset].toLong() and 0xFFL or (b[offset + 1].toLong() and 0xFFL shl 8) or (b[offset + 2].toLong() and 0xFFL shl 16) or (b[offset + 3].toLong() and 0xFFL shl 24)
    }

    /**
     * Unsigned 16-bit little-endian in the range 0..65535; FF FF gives 65535.
     */
    fun byteArrayToShort(b: ByteArray, offset: Int): Int {
        return b[offset].toInt() and 0xFF shl 0 or (b[offset + 1].toInt() and 0xFF shl 8)
    }

    /**
     * Unsigned 16-bit big-endian: 12 34 gives 0x1234.
     */
    fun byteArrayToShort2(b: ByteArray, offset: Int): Int {
        return b[offset].toInt() and 0xFF shl 8 or (b[offset + 1].toInt() and 0xFF)
    }

    /**
     * Little-endian like byteArrayToShort, but narrowed to Short, so FF FF gives -1 instead of
     * 65535.
     */
    fun byteArrayToShortWithSign(b: ByteArray, offset: Int): Short {
        return (b[offset].toInt() and 0xFF shl 0 or (b[offset + 1].toInt() and 0xFF shl 8)).toShort()
    }

    /**
     * Big-endian order, most significant byte first: 0x12345678 gives 12 34 56 78.
     */
    fun intToByteArray(a: Int): ByteArray {
        return byteArrayOf(
            (a shr 24 and 0xFF).toByte(),
            (a shr 16 and 0xFF).toByte(),
            (a shr 8 and 0xFF).toByte(),
            (a and 0xFF).toByte()
        )
    }
    /**
     * Only the low 16 bits are kept: 0x1234 gives 34 12, and 70000 (0x11170) gives 70 11.
     */
    fun intTo2BytesLittleEndian(value: Int): ByteArray {
        return byteArrayOf(
            (value and 0xFF).toByte(),         // 低字节
            (value shr 8 and 0xFF).toByte()   // 高字节
        )
    }

    /**
     * Exposed as a static method for Java callers; returns the unsigned value 0..255.
     */
    @JvmStatic
    fun byteToInt(data: Byte): Int {
        return data.toInt() and 0xff
    }

    /**
     * Two uppercase hex digits, with a zero prepended for values below 0x10, so 0x0A gives "0A".
     */
    fun byteToHexString(data: Byte): String {
        val sb = StringBuilder()
        val stmp = Integer.toHexString(byteToInt(data))
        if (stmp.length < 2) {
            sb.append(0)
        }
        sb.append(stmp)
        return sb.toString().uppercase(Locale.getDefault())
    }

    /**
     * Same padding as byteToHexString but left in lowercase, so 0x0A gives "0a".
     */
    fun byteToHexStringNoUpperCase(data: Byte): String {
        val sb = StringBuilder()
        val stmp = Integer.toHexString(byteToInt(data))
        if (stmp.length < 2) {
            sb.append(0)
        }
        sb.append(stmp)
        return sb.toString()
    }

    /**
     * Formats six bytes from startIndex as colon-separated lowercase pairs such as
     * "aa:bb:cc:dd:ee:ff"; input that is too short returns "" rather than null.
     */
    fun byteToMac(bytes: ByteArray?, startIndex: Int): String? {
        if (bytes == null || bytes.size < startIndex + 6) {
            return ""
        }
        val sb = StringBuilder()
        for (i in startIndex..startIndex + 5) {
            // Wraps the single byte so the array hex helper can be reused for it.
            val bits = byteArrayOf(bytes[i])
            if (i != startIndex) {
                sb.append(":")
            }
            sb.append(bytesToHexString(bits))
        }
        return sb.toString()
    }

    /**
     * bytes 转 Ascii 码
     *
     * @param bytes    byte数组
     * @param offset   开始点
     * @param dateLen  长度
     * @return String
     */
    fun bytesToAscii(bytes: ByteArray?, offset: Int, dateLen: Int): String {
        var str = ""
        // Each byte becomes the char with the same code 0..255; a negative offset is clamped to 0
        // and the end is clamped to the array size, so "ABC" with offset 1 and length 5 gives
        // "BC".
        if (bytes != null && bytes.isNotEmpty() && offset < bytes.size && dateLen > 0) {
            try {
                var start = offset
                if (offset < 0) {
                    start = 0
                }
                val end = Math.min(bytes.size, dateLen + start)
                var i = start
                while (i < end) {
                    str += (bytes[i].toInt() and 0xFF).toChar()
                    i++
                }
            } catch (e: Exception) {
                Log.e(TAG, "bytesToAscii(): bytes to asscii error")
            }
        }
        return str
    }

    fun convertBytesToHex(bytes: ByteArray?, start: Int, end: Int): String? {
        if (bytes == null) return null
        // Returns null for an empty or out-of-bounds range; otherwise gives uppercase hex of
        // bytes[start, end).
        if (start < 0 || end > bytes.size || start >= end) return null
        val hexChars = CharArray((end - start) * 2)
        for (j in start until end) {
            val v = 0xFF and bytes[j].toInt()
            hexChars[(j - start) * 2] = HEX_ARRAY[v ushr 4]
            hexChars[(j - start) * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Uppercase hex of the first length elements; returns null when the array is shorter than
     * length.
     */
    fun bytesToHexString(bytes: Array<Byte>?, length: Int): String? {
        if (bytes == null) {
            return null
        }
        if (bytes.size < length) {
            return null
        }
        val sb = StringBuilder()
        for (i in 0 until length) {
            val stmp = Integer.toHexString(0xFF and bytes[i].toInt())
            if (stmp.length < 2) {
                sb.append(0)
            }
            sb.append(stmp)
        }
        return sb.toString().uppercase(Locale.getDefault())
    }

    /**
     * bytes转十六进制字符串（小写）
     *
     * @param bytes byte数组
     * @return 十六进制字符串
     */
    @JvmStatic
    fun bytesToHexString(bytes: ByteArray?): String? {
        return if (bytes == null) {
            // Converts the whole array through the length overload, so the output is lowercase.
            null
        } else bytesToHexString(bytes, bytes.size)
    }

    /**
     * Lowercase hex of the first length bytes; length must not exceed bytes.size, because indexing
     * past the end throws.
     */
    fun bytesToHexString(bytes: ByteArray?, length: Int): String? {
        if (bytes == null) {
            return null
        }
        val sb = StringBuilder()
        for (i in 0 until length) {
            val stmp = Integer.toHexString(0xFF and bytes[i].toInt())
            if (stmp.length < 2) {
                sb.append(0)
            }
            sb.append(stmp)
        }
        return sb.toString()
    }

    /**
     * Lowercase hex of the half-open range [start, end); start >= end gives "".
     */
    fun bytesToHexString(bytes: ByteArray?, start: Int, end: Int): String? {
        if (bytes == null) {
            return null
        }
        val sb = StringBuilder()
        for (i in start until end) {
            val stmp = Integer.toHexString(0xFF and bytes[i].toInt())
            if (stmp.length < 2) {
                sb.append(0)
            }
            sb.append(stmp)
        }
        return sb.toString()
    }

    /**
     * Each byte is followed by a space, including the last one: [0x01, 0xAB] gives "01 ab ".
     */
    fun bytesToHexStringWithSpace(bytes: ByteArray?): String? {
        if (bytes == null) {
            return null
        }
        val sb = StringBuilder()
        for (b in bytes) {
            val stmp = Integer.toHexString(0xFF and b.toInt())
            if (stmp.length < 2) {
                sb.append(0)
            }
            sb.append(stmp).append(" ")
        }
        return sb.toString()
    }

    /**
     * Range form of bytesToHexStringWithSpace over [start, end), also with a trailing space.
     */
    fun bytesToHexStringWithSpace(bytes: ByteArray?, start: Int, end: Int): String? {
        if (bytes == null) {
            return null
        }
        val sb = StringBuilder()
        for (i in start until end) {
            val stmp = Integer.toHexString(0xFF and bytes[i].toInt())
            if (stmp.length < 2) {
                sb.append(0)
            }
            sb.append(stmp).append(" ")
        }
        return sb.toString()
    }

    /**
     * Inverse of getColorIntFromRGB with alpha dropped: 0xFF123456 gives [0x12, 0x34, 0x56].
     */
    fun getColorRGB(color: Int): ByteArray {
        val channels = ByteArray(3)
        channels[0] = (color shr 16 and 0xFF).toByte()
        channels[1] = (color shr 8 and 0xFF).toByte()
        channels[2] = (color and 0xFF).toByte()
        return channels
    }

    fun bytesToAscii(bytes: ByteArray?): String {
        return if (bytes == null || bytes.isEmpty()) {
            ""
        } else bytesToAscii(bytes, 0, bytes.size)
    }

    /**
     * 字符串转 ascii
     *
     * @param string 字符串
     * @return ByteArray
     */
    fun stringConvertToASCII(string: String): ByteArray {
        // Each UTF-16 char is cut to its low 8 bits, so a char with code 0x0141 becomes 0x41; a
        // surrogate pair becomes two bytes.
        val str = string.toCharArray()
        val ascii = ByteArray(str.size)
        for (i in str.indices) {
            ascii[i] = intToByte(str[i].code)
        }
        return ascii
    }



    /**
     * int转byte
     *
     * @param data int
     * @return byte
     */
    @JvmStatic
    fun intToByte(data: Int): Byte {
        // Keeps only the low 8 bits: 300 gives 0x2C, and -1 gives 0xFF.
        return (data and 0xFF).toByte()
    }

    /**
     * 将int拆分成两个字段合并成一个byte
     *
     * @param highFourInt 需要被拆分的高四位的int
     * @param lowFourInt  需要被拆分的低四位的int
     * @return 合并的byte
     */
    fun spliceByteWithInt(highFourInt: Int, lowFourInt: Int): Byte {
        // The low argument is masked to 4 bits, and the final byte conversion discards everything
        // the high argument shifts above bit 7: (0xA, 0x5) gives 0xA5, and (0x1A, 0x5) also gives
        // 0xA5.
        return intToByte(intToByte(highFourInt).toInt() shl 4 or (intToByte(lowFourInt).toInt() and 0x0F))
    }


    fun getLowFour(data: Byte): Int {
        // Low nibble in the range 0..15; 0xAB gives 11.
        return data.toInt() and 0xf
    }

    /**
     * 将两个byte合成一个int（小端）
     */
    fun getInt(low: Byte, hight: Byte): Int {
        // Unsigned little-endian 16-bit value, the same result as byteArrayToShort on a two-byte
        // array.
        return low.toInt() and 0xFF or ((hight.toInt() and 0xFF) shl 8)
    }


    /**
     * 有符号int转byte
     */
    fun intWithSignTobyte(data: Int): Byte {
        // 127 gives 0x7F and -128 gives 0x80, while 128 falls outside the checked range.
        if (data > 127 || data < -128) {
            //校验是否在 -128 ~ 127内 ，超出一个字节的范围时返回 0
            return 0.toByte()
        }
        return data.toByte()
    }

    /**
     * 将两个byte合在一起为一个short (byte转short小端)
     */
    fun getShort(low: Byte, hight: Byte): Short {
        // The result wraps to 16 bits, so low 0xFE with high 0xFF gives -2.
        return ((low.toInt() and 0xFF) or ((hight.toInt() and 0xFF) shl 8).toShort()
            .toInt()).toShort()
    }

    /**
     * Big-endian 16 bits, the reverse of intTo2BytesLittleEndian: 0x1234 gives 12 34.
     */
    fun intToU16ByteArray(a: Int): ByteArray {
        val ret = ByteArray(2)
        ret[0] = (a shr 8 and 0xFF).toByte()
        ret[1] = (a and 0xFF).toByte()
        return ret
    }

    @JvmStatic
    fun longToByteArray(a: Long): ByteArray {
        return byteArrayOf(
            (a shr 24 and 0xFFL).toByte(),
            (a shr 16 and 0xFFL).toByte(),
            (a shr 8 and 0xFFL).toByte(),
            (a and 0xFFL).toByte()
        )
    }

    /**
     * Little-endian 4 bytes, the inverse of bytesToInt: 0x12345678 gives 78 56 34 12.
     */
    fun intToReversalByteArray(a: Int): ByteArray {
        return byteArrayOf(
            (a and 0xFF).toByte(),
            (a shr 8 and 0xFF).toByte(),
            (a shr 16 and 0xFF).toByte(),
            (a shr 24 and 0xFF).toByte(),

            )

    }

    /**
     * Low 32 bits, lowest byte first; byteArrayToIntNoSignLow reads this layout back as an
     * unsigned value.
     */
    fun longToReversalByteArray(a: Long): ByteArray {
        return byteArrayOf(
            (a and 0xFFL).toByte(),
            (a shr 8 and 0xFFL).toByte(),
            (a shr 16 and 0xFFL).toByte(),
            (a shr 24 and 0xFFL).toByte()
        )
    }

    /**
     * Big-endian fold of up to four bytes; null input or more than four bytes returns 0. The
     * shifted bytes never overlap, so adding them equals OR-ing them, and [0x01, 0x00] gives 256.
     */
    fun byteArrayToInt(b: ByteArray?): Int {
        var value = 0
        if (b == null || b.size > 4) return value
        var shift = 0
        for (i in b.indices) {
            shift = 8 * (b.size - 1 - i)
            value += (b[i].toInt() and 0xff) shl shift
        }
        return value
    }

    /**
     * 字符串按指定编码转bytes
     */
    fun stringToBytes(string: String?, charsetName: String): ByteArray {
        // TextUtils.isEmpty treats both null and "" as empty, which guards the non-null assertion
        // below.
        if (TextUtils.isEmpty(string)) return byteArrayOf()
        try {
            return string!!.toByteArray(charset(charsetName))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return byteArrayOf()
    }

    /**
     * Hex字符串按UTF-8解码为字符串
     *
     * @param bytes    hex字符串
     * @return 解码后的字符串
     */
    fun decodeHexString(bytes: String): String {
        // Pairs of hex digits become bytes that String() decodes as UTF-8, so "4869" gives "Hi"; a
        // trailing odd character is ignored.
        val result = ByteArray(bytes.length / 2)
        for (i in result.indices) {
            result[i] = bytes.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        return String(result)
    }



    /**
     * Supplies a zero-filled default buffer of the requested length, so an invalid range yields
     * zeros instead of null; a negative length yields an empty array.
     */
    fun copyOfRange(bytes: ByteArray?, from: Int, to: Int): ByteArray? {
        val len = to - from
        val defaultDatas = ByteArray(if (len < 0) 0 else len)
        return copyOfRange(bytes, from, to, defaultDatas)
    }

    /**
     * && binds tighter than ||, so the default is returned for an empty range, null or empty
     * input, from past the end, or to past the end when a default exists. With a null default and
     * to >= size, the copy is zero-padded: a size-4 array with from 2 and to 6 gives [b2, b3, 0,
     * 0].
     */
    fun copyOfRange(bytes: ByteArray?, from: Int, to: Int, defaultDatas: ByteArray?): ByteArray? {
        val len = to - from
        if (len <= 0 || bytes == null || bytes.isEmpty() || from >= bytes.size || to > bytes.size && defaultDatas != null) {
            return defaultDatas
        }
        if (to >= bytes.size && defaultDatas == null) {
            val newBytes = ByteArray(len)
            System.arraycopy(bytes, from, newBytes, 0, Math.min(bytes.size - from,
                len))
            return newBytes
        }
        return Arrays.copyOfRange(bytes, from, to)
    }

    /**
     * A negative start is clamped to 0 and a non-positive length returns null; System.arraycopy
     * throws if fewer than length bytes follow the start.
     */
    fun cutOutBytes(data1: ByteArray, startPostion: Int, length: Int): ByteArray? {
        val srcPos = if (startPostion < 0) 0 else startPostion
        if (length <= 0) {
            return null
        }
        val subByte = ByteArray(length)
        System.arraycopy(data1, srcPos, subByte, 0, subByte.size)
        return subByte
    }

    /**
     * Reverses the order of hex pairs, so "123456" gives "563412". With an odd length the first
     * character is dropped: "12345" gives "4523".
     */
    fun reverseHexString(hexString: String): String {
        val sb = StringBuilder()
        var i = hexString.length - 1
        while (i > 0) {
            sb.append(hexString[i - 1]).append(hexString[i])
            i -= 2
        }
        return sb.toString()
    }

    /**
     * A second digit that is not valid hex makes the !! throw NullPointerException, and an odd
     * length throws when index i+1 is read.
     */
    fun hexStringToByteArray(hexString: String): ByteArray {
        val length: Int = hexString.length
        val byteArray = ByteArray(length / 2)
        for (i in 0 until length step 2) {
            val firstDigit = (hexString[i].digitToIntOrNull(16) ?: -1) shl 4
            val secondDigit = hexString[i+1].digitToIntOrNull(16)
            byteArray[i / 2] = (firstDigit + secondDigit!!).toByte()
        }
        return byteArray
    }

    /**
     * Each int is truncated to its low 8 bits through intToByte.
     */
    fun intArrayToByte(data: IntArray): ByteArray {
        val result = ByteArray(data.size)
        for (i in data.indices) {
            result[i] = intToByte(data[i])
        }
        return result
    }

    /**
     * Uppercase digit table indexed by a 4-bit nibble; both convertBytesToHex overloads share it.
     */
    private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
    /**
     * Whole-array uppercase hex with no separators; an empty array gives "" and null gives null.
     */
    fun convertBytesToHex(bytes: ByteArray?): String? {
        if (bytes == null) return null
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v: Int = 0xFF and bytes[j].toInt()
            hexChars[j * 2] = HEX_ARRAY[v ushr 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }



}
