package com.dortevex.soundcore.spplink.service.audio

/**
 * Convert Int to 4-byte little-endian ByteArray
 */
internal fun Int.toLittleEndianBytes(): ByteArray {
    // Example: 0x12345678 gives 78 56 34 12, and -1 gives FF FF FF FF.
    return byteArrayOf(
        (this and 0xFF).toByte(),           // low byte (index 0)
        ((this shr 8) and 0xFF).toByte(),   // byte 1
        ((this shr 16) and 0xFF).toByte(),  // byte 2
        ((this shr 24) and 0xFF).toByte()   // high byte (index 3)
    )
}
