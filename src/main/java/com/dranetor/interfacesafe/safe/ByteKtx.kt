/*
 * Converts integers to and from byte arrays in big-endian or little-endian order, and bytes to and
 * from lowercase hex text. Every byte is widened through byteToInt, which keeps it non-negative so
 * that it does not sign-extend into higher bits. Decoders OR these values together at shifted
 * positions, and encoders reverse this by shifting right and masking each byte. Hex encoders look
 * up the high and low nibble in a 16-character table.
 */
package com.dranetor.interfacesafe.safe

fun Byte.byteToInt(): Int {
    // Masking with 0xff keeps the unsigned value, so byte -1 becomes 255 rather than -1.
    return this.toInt() and 0xff
}

fun ByteArray.bytesToInt(): Int {
    // Only exactly four bytes are decoded, first byte most significant; any other length yields 0.
    if (this.size != 4) {
        return 0
    }
    return this[3].byteToInt() shl 0 and 0xff or (this[2].byteToInt() shl 8 and 0xff00) or (this[1].byteToInt() shl 16 and 0xff0000) or (this[0].byteToInt() shl 24 and -0x1000000)
}

fun ByteArray.bytesToUInt(): Int {
    var value = 0
    for (i in this.indices) {
        // Byte 0 is the most significant, so for [0x01, 0x02] the shifts are 8 then 0, giving
        // 0x0102 = 258.
        val shift = (this.size - 1 - i) * 8
        value = value or ((this[i].toInt() and 0xFF) shl shift)
    }
    return value
}


fun ByteArray.bytesToIntLittleEndianCoding(): Int {
    var value = 0
    for (i in this.indices) {
        // Byte i lands at bit 8*i, so [0x02, 0x01] gives 0x0102 = 258.
        value = value or ((this[i].toInt() and 0xFF) shl (8 * i))
    }
    return value
}

fun ByteArray.bytesToShortLittleEndianCoding(): Short {
    var value = 0
    for (i in this.indices) {
        value = value or ((this[i].toInt() and 0xFF) shl (8 * i))
    }
    return value.toShort()
}

fun ByteArray.bytesToUIntLittleEndianCoding(): Int {
    var value = 0
    for (i in this.indices) {
        value = value or ((this[i].toInt() and 0xFF) shl (8 * i))
    }
    return value
}

fun ByteArray.bytesToShort(): Short {
    // Index 0 is read as the high byte and index 1 as the low byte, so the array needs at least
    // two bytes.
    var value = this[1].byteToInt() and 0xff
    value += this[0].byteToInt() shl 8 and 0xff00
    return value.toShort()
}

fun Int.toByteArray(): ByteArray{
    return byteArrayOf(
        (this shr 24 and 0xff).toByte(),
        (this shr 16 and 0xff).toByte(),
        (this shr 8 and 0xff).toByte(),
        (this and 0xff).toByte(),
    )
}

fun Short.shortToBytes(): ByteArray {
    var b = ByteArray(2)
    b[1] = (this.toInt() and 0xff).toByte()
    b[0] = (this.toInt() shr 8 and 0xff).toByte()
    return b
}

fun Short.shortToBytesLittleEndianCoding(): ByteArray {
    var b = ByteArray(2)
    b[1] = (this.toInt() shr 8 and 0xff).toByte()
    b[0] = (this.toInt() shr 0 and 0xff).toByte()
    return b
}

fun Int.intToBytesLittleEndianCoding(): ByteArray {
    val array = ByteArray(4)
    for (i in array.indices) {
        // The least significant byte comes first, so 0x01020304 becomes [0x04, 0x03, 0x02, 0x01].
        array[i] = ((this shr (8 * i)) and 0xFF).toByte()
    }
    return array
}

fun Long.longToBytesLittleEndianCoding(): ByteArray {
    val array = ByteArray(4)
    for (i in array.indices) {
        array[i] = ((this shr (8 * i)) and 0xFF).toByte()
    }
    return array
}


fun Byte.toHexString() = "0123456789abcdef".let { chars ->
    val charArray = this.byteToInt().let {
        charArrayOf(
            chars[it shr 4],
            chars[it and 0xf]
        )
    }
    String(charArray)
}

fun ByteArray.toShort(offset: Int): Short {
    // Same high-then-low order as bytesToShort, starting at offset, so offset + 1 must be within
    // the array.
    return (((this[offset]).byteToInt() shl 8) + (this[offset + 1]).byteToInt()).toShort()
}

fun String.hexToByte(): Byte {
    return if (this.length == 2) {
        // Each character is parsed as one hex digit, and a non-hex character throws
        // NumberFormatException.
        val firstIndex: Byte = this[0].toString().toInt(16).toByte()
        val lastIndex: Byte = this[1].toString().toInt(16).toByte()
        ((firstIndex.toInt() shl 4) or lastIndex.toInt()).toByte()
    } else {
        0
    }
}


/**
 * Integer division drops a trailing odd character, so "0aff1" decodes only "0a" and "ff".
 */
fun String.hexToByteArray() = ByteArray(this.length / 2) { this.substring(it * 2, it * 2 + 2).hexToByte() }

fun ByteArray.toHexString() = "0123456789abcdef".let { chars ->
    val charArray = CharArray(this.size * 2) { idx ->
        this[idx / 2].byteToInt().let {
            // Even output positions take the high nibble and odd positions the low nibble, so byte
            // 0xa5 yields "a5".
            when (idx % 2 == 0) {
                true -> chars[it shr 4]
                false -> chars[it and 0xf]
            }
        }
    }
    String(charArray)
}
