/*
 * Splits one self-contained byte range into packets and keeps no data between calls.
 * processPackets walks the range, and tryReadPacket scans forward for the 09 FF 00 00 header.
 * handlePotentialPacket then reads the little-endian total length at header offset 7 and copies
 * that many bytes. The first failure ends the walk and the rest of the range is dropped, not kept:
 * no header, a length under 10, or a packet running past the range. No checksum is checked here.
 */
package com.dortevex.soundcore.spplink.service.dispatch

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

class PacketBufferComplete {
    companion object {
        private const val MIN_PACKET_LENGTH = 10
        private const val TAG = "PacketBufferComplete"

        /**
         * Offset of the two-byte total-length field, counted from the first header byte.
         */
        private const val LENGTH_OFFSET = 7
        private const val HEADER_POS_0: Byte = 9
        /**
         * -1 as a Byte is 0xFF.
         */
        private const val HEADER_POS_1: Byte = -1
        private const val HEADER_POS_2: Byte = 0
        private const val HEADER_POS_3: Byte = 0
    }

    private var packetCounter = 0

    /**
     * Main processing function
     * @param data Received data
     * @return List of packets that are currently complete
     */
    fun processPackets(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size,
    ): List<ByteArray> {

        // 快速丢弃过短数据
        if (length < MIN_PACKET_LENGTH) {
            CommonLogUtil.d(TAG, "← Received data too short: $length bytes, minimum required: $MIN_PACKET_LENGTH")
            return emptyList()
        }
        // 精简生产环境日志
        if (data.size > MIN_PACKET_LENGTH) {
            // Raw input is logged unless bytes 5 and 6 of the array are 0x1A and 0x08; these are
            // counted from index 0, not from offset.
            if (data[5].toInt() != 0x1A || data[6].toInt() != 0x08) {
                CommonLogUtil.i(TAG, "← Received raw data: $length bytes${CommonUtils.bytesToHexString(data, length)}")
            }
        } else {
            CommonLogUtil.i(TAG, "← Received raw data: $length bytes${CommonUtils.bytesToHexString(data, length)}")
        }

        val validPackets = mutableListOf<ByteArray>()
        packetCounter = 0
        var pos = offset
        // Each round needs at least 10 unread bytes, and a null from tryReadPacket ends the loop.
        // For a 30-byte range holding a 12-byte packet and then an 18-byte one, pos goes 0, 12, 30
        // and both packets are returned.
        while (pos < offset + length && (offset + length - pos) >= MIN_PACKET_LENGTH) {
            tryReadPacket(data, pos, offset + length)?.let { (packet, nextPos) ->
                validPackets.add(packet)
                packetCounter++
                pos = nextPos  // 更新到下一个包的位置
            } ?: break
        }

        return validPackets
    }

    /**
     * Steps one byte at a time until a header appears. A header that leads to a bad or partial
     * packet is not stepped past; its null reply ends processPackets.
     */
    private fun tryReadPacket(data: ByteArray, startPos: Int, endPos: Int): Pair<ByteArray, Int>? {
        var pos = startPos
        // 查找头部
        while (pos <= endPos - MIN_PACKET_LENGTH) {
            if (isHeaderValid(data, pos)) {
                // 找到头部，准备处理包
                return handlePotentialPacket(data, pos, endPos)
            }
            pos++
        }
        CommonLogUtil.i(TAG, "◌ Invalid packet header @$startPos, no valid header found")
        return null
    }

    private fun handlePotentialPacket(
        data: ByteArray,
        startPos: Int,
        endPos: Int
    ): Pair<ByteArray, Int>? {
        // Bytes 7 and 8 after the header start must lie inside the range before the length can be
        // read.
        val lengthPos = startPos + LENGTH_OFFSET
        // 检查长度字段是否存在
        if (startPos + LENGTH_OFFSET + 2 > endPos) {
            CommonLogUtil.d(TAG, "◌ Partial packet: insufficient data to read length field @$startPos")
            return null
        }
        // 读取长度字段
        val length = readShortLittleEndian(data, lengthPos)
        // 验证长度有效性
        if (length < MIN_PACKET_LENGTH) {
            CommonLogUtil.e(TAG, "✘ Invalid length: $length @$startPos")
            return null
        }
        // 检查完整包可用性
        val packetEnd = startPos + length
        // The length counts from the header start, so a length of 12 at startPos 5 needs endPos of
        // at least 17.
        if (packetEnd > endPos) {
            CommonLogUtil.d(TAG, "◌ Partial packet: need $length bytes, current remaining ${endPos - startPos}, discard data")
            return null
        }
        // 提取完整数据包
        val packet = data.copyOfRange(startPos, packetEnd)
        // 返回数据包和下一个起始位置
        return packet to packetEnd  // 返回数据包和下一个包的起始位置
    }

    /**
     * Joins two bytes low byte first into an unsigned value from 0 to 65535; 0x0C 0x00 gives 12.
     */
    private fun readShortLittleEndian(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
    }

    private fun isHeaderValid(data: ByteArray, pos: Int): Boolean {
        // Guards only against the array end, not endPos; the caller passes only positions with at
        // least 10 bytes before endPos.
        if (pos + 3 >= data.size) return false

        return data[pos] == HEADER_POS_0 &&
                data[pos + 1] == HEADER_POS_1 &&
                data[pos + 2] == HEADER_POS_2 &&
                data[pos + 3] == HEADER_POS_3
    }
}
