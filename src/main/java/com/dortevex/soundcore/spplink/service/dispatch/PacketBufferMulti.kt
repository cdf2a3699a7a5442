/*
 * Reassembles packets from a byte stream that arrives in chunks. put appends into the nested
 * Buffer and grows it when needed. processPackets then scans for the 09 FF 00 00 header, reads the
 * little-endian length at offset 7, checks that the packet is complete and passes the injected
 * validator, and returns a copy of each whole packet. Both methods begin with flip. Any trailing
 * incomplete packet is compacted back to index 0 to wait for the next put. HexFormat and
 * BytesConfig only shape log text.
 */
package com.dortevex.soundcore.spplink.service.dispatch

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

/**
 * 数据包缓冲区处理器
 *
 * 提供数据包提取功能
 *
 * 使用说明：
 * 1、put() 追加数据;
 * 2、processPackets() 提取缓冲区中完整的数据包;
 * 3、不完整的数据保留在缓冲区中，等待后续数据。
 */
open class PacketBufferMulti(
    initialSize: Int = 1024,
    // 可传入自定义校验器（默认使用 CommonUtils.isNewLegallyCmd）
    private val checksumValidator: (ByteArray) -> Boolean = { data -> CommonUtils.isNewLegallyCmd(data) }
) {
    // Buffered bytes start at index 0 and end at position between calls. The exception is after
    // processPackets finds nothing: position and limit are then both 0, and the next flip still
    // reads that as empty.
    private var buffer = Buffer(initialSize)
    private var packetCounter = 0
    private var errorCounter = 0

    // 数据追加（支持偏移和长度）
    open fun put(data: ByteArray, offset: Int = 0, length: Int = data.size) {
        // flip turns the write position into the limit, so remaining() counts the bytes still
        // unread from earlier calls.
        buffer.flip()
        // 空间不足时扩容
        val remaining = buffer.remaining()
        val newSize = remaining + length

        // Growth at least doubles. With capacity 1024 and 900 unread bytes, a 200-byte chunk needs
        // 1100 and gets max(1100, 2048) = 2048, and the unread bytes are copied to the front.
        if (buffer.capacity() < newSize) {
            val minimumRequired = kotlin.comparisons.maxOf(newSize, buffer.capacity() * 2)
            log("▲ Buffer expanding ${buffer.capacity()} → $minimumRequired")

            val newBuffer = Buffer(minimumRequired)
            if (remaining > 0) {
                newBuffer.put(buffer.array(), buffer.position(), remaining)
            }
            buffer = newBuffer
        } else if (buffer.hasRemaining()) {
            // 有未读数据时压缩缓冲区
            buffer.compact()
        } else {
            // 缓冲区为空时清空
            buffer.clear()
        }
        // 写入数据（支持偏移和长度）
        buffer.put(data, offset, length)
    }

    // Only position and limit are reset; the array contents are not zeroed.
    fun clear() {
        buffer.clear()
    }

    // 主处理循环 - 处理所有数据包
    fun processPackets(): List<ByteArray> {
        val packets = mutableListOf<ByteArray>()
        packetCounter = 0
        errorCounter = 0

        buffer.flip()
        if (!buffer.hasRemaining()) {
            log("◌ No data in buffer to process, exiting")
            return packets // 空缓冲区直接返回
        }

        // The finally block moves whatever follows the last position, usually an incomplete
        // packet, to index 0 and returns to write mode, also when a read throws.
        try {
            var packet: ByteArray?
            while (tryReadPacket().also { packet = it } != null) {
                packets.add(packet!!)
                packetCounter++
            }
            log("◌ No more complete packets to process, exiting loop")
        } finally {
            // 压缩缓冲区：保留未处理的数据
            if (buffer.hasRemaining()) {
                buffer.compact()
            } else {
                buffer.clear()
            }
        }

        return packets
    }

    // 尝试读取一个完整数据包
    private fun tryReadPacket(): ByteArray? {
        // Each turn returns a packet, returns null to wait for more bytes, or moves position past
        // bytes that cannot start a packet.
        while (true) {
            // 不足最小包长时等待更多数据
            val remainingBytes = buffer.remaining()
            // handlePotentialPacket rejects lengths under 10, so fewer bytes can never hold a
            // packet.
            if (remainingBytes < 10) {
                log("◌ Partial packet: insufficient data less than 10 bytes: $remainingBytes bytes, waiting for more data")
                return null
            }

            val startPos = buffer.position()

            if (isHeaderValid(startPos)) {
                // 重置缓冲区位置并处理潜在包
                buffer.position(startPos)
                // On an incomplete packet, position is put back at startPos, so a null packet with
                // an unchanged position means wait, not skip.
                val packet = handlePotentialPacket(startPos)
                // A dropped packet (bad length or checksum) moves the position on: keep scanning.
                if (packet != null || buffer.position() == startPos) return packet
            } else {
                log("◌ Invalid packet header @$startPos, continuing search")
                // A one-byte step lets a header that begins inside skipped bytes still be found.
                buffer.position(startPos + 1)
            }
        }
    }

    // 处理潜在的数据包
    private fun handlePotentialPacket(startPos: Int): ByteArray? {
        // 读取包长度字段
        buffer.position(startPos + 7)
        // Little-endian but signed: 0x0C 0x00 gives 12, while a high byte of 0x80 or more gives a
        // negative Int that fails the check below.
        val length = buffer.getShort().toInt()

        // 验证长度有效性
        if (length < 10) {
            // Position is now startPos + 9, past the length field, so scanning resumes there
            // rather than one byte after the header.
            errorCounter++
            log("◌ Invalid packet length: $length bytes at $startPos, discarding packet")
            return null
        }

        // The length includes the header, so a length of 12 at startPos 0 ends at index 12,
        // exclusive.
        val endPos = startPos + length
        // 检查完整性
        if (endPos > buffer.limit()) {
            // 恢复位置指针
            buffer.position(startPos)
            log("◌ Incomplete packet: expected $length bytes, only ${buffer.limit() - startPos} bytes available, waiting for more data")
            return null
        }

        // 验证数据完整性
        if (!validateChecksum(startPos, length)) {
            // Skipping the whole declared length means bytes inside it are never rescanned for a
            // header.
            errorCounter++
            // 跳过无效包
            buffer.position(endPos)
            log("◌ Checksum validation failed for packet starting at $startPos with length $length bytes, discarding packet")
            return null
        }

        // 提取完整数据包
        val packet = extractData(startPos, length)
        // 更新位置指针
        buffer.position(endPos)
        return packet
    }

    // 提取数据片段
    private fun extractData(start: Int, length: Int): ByteArray {
        // Absolute array indices match buffer positions because reading always starts at index 0.
        return buffer.array().copyOfRange(start, start + length)
    }

    // 验证数据包完整性
    private fun validateChecksum(start: Int, length: Int): Boolean {
        // 确保不会越界
        if (start + length - 1 >= buffer.limit()) return false

        // The validator gets its own copy of exactly one packet, header included.
        val packet = buffer.array().copyOfRange(start, start + length)
        val isValid = checksumValidator(packet)

        if (!isValid) {
                log("◌ Checksum failed @$start, data length: $length, data content: ${bytesToHexStringWithSpace(packet)}")
        }

        return isValid
    }

    // 验证头部
    private fun isHeaderValid(pos: Int): Boolean {
        // get reads the backing array without checking limit; tryReadPacket only calls this with
        // at least 10 bytes left.
        return buffer.get(pos) == 0x09.toByte() &&
                buffer.get(pos + 1) == 0xFF.toByte() &&
                buffer.get(pos + 2) == 0x00.toByte() &&
                buffer.get(pos + 3) == 0x00.toByte()
    }

    // Builds the nested HexFormat and runs block with it as receiver, so block can change its
    // bytes settings.
    fun HexFormat(block: HexFormat.() -> Unit): HexFormat =
        HexFormat().apply(block)

    // Renders at most the first 1000 bytes as two lowercase hex digits each, with nothing between
    // them, so 09 FF becomes 09ff. When cut, the full size is appended.
    fun bytesToHexStringWithSpace(data: ByteArray): String {
        // 防爆 + HexFormat 组合
        val safe = if (data.size > 1000) data.copyOfRange(0, 1000) else data

        val hex = HexFormat {
            bytes.apply {
                bytesPerLine = Int.MAX_VALUE   // 永不自动换行
                bytesPerGroup = 1            // 每 1 byte 作一组
                groupSeparator = ""         // 字节间无分隔符
            }
        }.formatHex(safe)

        return if (data.size > 1000) {
            "$hex...(truncated, total=${data.size} bytes)"
        } else {
            hex
        }
    }

    private fun log(msg: String) {
        CommonLogUtil.i(TAG, msg)
    }

    // 自定义缓冲区实现
    class Buffer(initialCapacity: Int) {
        /**
         * A new Buffer has limit equal to capacity, the same state clear() leaves, so it is ready
         * to be written.
         */
        private var data = ByteArray(initialCapacity)
        private var _position = 0
        private var _limit = initialCapacity

        fun array() = data
        fun capacity() = data.size
        fun position() = _position
        fun limit() = _limit
        fun remaining() = _limit - _position
        fun hasRemaining() = _position < _limit

        // 切换到读模式
        fun flip() {
            // After writing 20 bytes, position is 20; flip makes limit 20 and position 0 so those
            // bytes can be read.
            _limit = _position
            _position = 0
        }

        // 清空缓冲区
        fun clear() {
            _position = 0
            _limit = data.size
        }

        // 压缩缓冲区：将未读数据移到起始位置
        fun compact() {
            // Moves the unread bytes from position to limit down to index 0 and resumes writing
            // after them. With position 30 and limit 50, 20 bytes move and position becomes 20.
            val remaining = remaining()
            if (remaining > 0 && _position > 0) {
                // 使用系统优化的数组拷贝
                data.copyInto(data, 0, _position, _limit)
            }
            _position = remaining
            _limit = capacity()
        }

        // 读取字节
        operator fun get(index: Int): Byte = data[index]

        // 读取 short（小端序）
        fun getShort(): Short {
            if (_position + 2 > _limit) throw IllegalArgumentException("Buffer underflow: position=$_position, limit=$_limit")
            // Each byte is masked before combining, so only the final toShort can make the result
            // negative.
            val b0 = data[_position++].toInt() and 0xFF
            val b1 = data[_position++].toInt() and 0xFF
            return ((b1 shl 8) or b0).toShort()
        }

        // 支持偏移和长度的put方法
        fun put(src: ByteArray, offset: Int, length: Int) {
            // This never grows the array; the outer put sizes it first. Limit only moves when the
            // write passes it.
            if (_position + length > capacity()) throw IllegalArgumentException("Buffer overflow: position=$_position, length=$length, capacity=${capacity()}")
            src.copyInto(data, _position, offset, offset + length)
            _position += length
            if (_position > _limit) _limit = _position
        }

        // 设置位置
        fun position(newPosition: Int) {
            // Position may equal limit, which means nothing is left to read.
            if (newPosition < 0 || newPosition > _limit) throw IllegalArgumentException("Invalid position: $newPosition (limit: $_limit)")
            _position = newPosition
        }
    }

    // Settings read by formatHex; the defaults give 16 bytes per line separated by single spaces.
    data class BytesConfig(
        var bytesPerLine: Int = 16,
        var bytesPerGroup: Int = 1,
        var groupSeparator: String = " "
    )

    // 自定义十六进制格式化器
    class HexFormat(
        internal val bytes: BytesConfig = BytesConfig()
    ) {
        companion object {
            private const val HEX_CHARS = "0123456789abcdef"
        }

        /**
         * Separators go only between bytes. A full line adds a newline, which takes precedence;
         * otherwise a full group adds the separator. With defaults, 17 bytes give 16
         * space-separated pairs, a newline, then the last pair.
         */
        fun formatHex(data: ByteArray): String {
            if (data.isEmpty()) return ""

            // The capacity is only a size hint. bytesPerLine, and bytesPerGroup when a separator
            // is set, divide here, so they must not be 0.
            val sb = StringBuilder(
                when {
                    // 处理空分隔符情况
                    bytes.groupSeparator.isEmpty() -> (data.size * 2)
                    else -> (data.size * 2 + (data.size / bytes.bytesPerGroup) * bytes.groupSeparator.length)
                } + (data.size / bytes.bytesPerLine)
            )

            var bytesInCurrentLine = 0
            var bytesInCurrentGroup = 0

            data.forEachIndexed { index, byte ->
                val value = byte.toInt() and 0xFF
                sb.append(HEX_CHARS[value ushr 4]).append(HEX_CHARS[value and 0x0F])

                if (index < data.lastIndex) {
                    bytesInCurrentLine++
                    bytesInCurrentGroup++

                    // 添加换行符
                    if (bytesInCurrentLine >= bytes.bytesPerLine) {
                        sb.append("\n")
                        bytesInCurrentLine = 0
                        bytesInCurrentGroup = 0
                    }
                    // 添加分隔符
                    else if (bytesInCurrentGroup >= bytes.bytesPerGroup) {
                        sb.append(bytes.groupSeparator)
                        bytesInCurrentGroup = 0
                    }
                }
            }

            return sb.toString()
        }
    }

    companion object {
        const val TAG = "PacketBufferMulti"
    }
}
