/*
 * Builds byte frames for a firmware-update protocol and streams a firmware file to a
 * SoundcoreDevice in slices, with CRC32 checkpoints along the way. Each frame is an opcode byte,
 * then a 4-byte little-endian length when USER_FLAG is 1, then an optional four-byte marker, then
 * the content. Most protocol and progress state lives in the companion object, so every instance
 * shares it. enterOta picks the BT or WiFi file, records its size and resets the counters. On iOS
 * it continues at once; elsewhere it sends a transport command and waits for
 * continueCurrentOtaAfterBTChannelOpened, which sends the prepare command and then the protocol
 * version query.
 */
package com.dortevex.soundcore.spplink.service.ota

import com.dortevex.soundcore.spplink.calculateFileCrc32
import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.getFileSize
import com.dortevex.soundcore.spplink.platform
import com.dortevex.soundcore.spplink.readFileRange
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils
import com.dortevex.soundcore.spplink.utils.CommonUtils.Companion.arraycopy
import com.dortevex.soundcore.spplink.utils.CoroutineExceptionHandlerHelper
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * OTA事件发送管理器
 *
 * 负责OTA（固件升级）相关的命令构建、数据包发送、CRC校验等操作
 *
 * ## 核心功能
 * - OTA流程命令发送
 * - 固件数据包发送
 * - CRC校验计算
 * - 断点检查
 * - 双通道固件选择（BT/WiFi）
 * - 资源清理
 */
class OtaEventSendManager(private val device: SoundcoreDevice) {


    companion object {

        private const val TAG = "OtaEventSendManager"

        /**
         * Packet size caps used by calculateBLESinglePacketLen for non-BLE links: TWS when
         * stereoFlag is not 1, STEREO when it is.
         */
        const val BLE_SINGLE_PACKE_MAC_BYTES_MAX_TWS: Int= 512
        const val BLE_SINGLE_PACKE_MAC_BYTES_MAX_STEREO: Int= 660

        /**
         * MTU that continueOtaAfterBTChannelOpened passes to calculateBLESinglePacketLen; no MTU
         * is negotiated in this class.
         */
        const val DEFAULT_MTU = 512

        /**
         * Four-byte marker placed between the length field and the content in the frames that
         * carry it.
         */
        private val magicCode = byteArrayOf(0x42.toByte(), 0x45.toByte(), 0x53.toByte(), 0x54.toByte())
        /**
         * Zero-length segment passed to bytesSplic where a frame has no length field, marker or
         * content, so it adds nothing to the result.
         */
        private val emptyByte = ByteArray(0)

        /**
         * When 1, frames carry a 4-byte little-endian length after the opcode and headerLength is
         * 4; any other value drops the length field and sets headerLength to 0.
         */
        private var USER_FLAG = 1
        /**
         * Together with USER_FLAG == 1, selects whether checkpoints fall every checkBytesLength
         * bytes rather than every onePercentBytes bytes.
         */
        private var isWithoutResponse = true
        private var isSppConnect = true

        /**
         * Firmware bytes per data packet, which is the packet length from
         * calculateBLESinglePacketLen minus headerLength.
         */
        var packetPayload = 0

        private var pl = 1

        /**
         * Bytes subtracted from the link packet size to leave room for the length field; set by
         * setOtaUser.
         */
        private var headerLength = 4

        private const val B_80 = 0x80.toByte()
        private const val B_81 = 0x81.toByte()
        private const val B_82 = 0x82.toByte()
        private const val B_83 = 0x83.toByte()
        private const val B_84 = 0x84.toByte()
        private const val B_85 = 0x85.toByte()
        private const val B_86 = 0x86.toByte()
        private const val B_87 = 0x87.toByte()
        private const val B_88 = 0x88.toByte()
        private const val B_8B = 0x8B.toByte()
        private const val B_8C = 0x8C.toByte()
        private const val B_8D = 0x8D.toByte()
        private const val B_8E = 0x8E.toByte()
        private const val B_8F = 0x8F.toByte()
        private const val B_90 = 0x90.toByte()
        private const val B_91 = 0x91.toByte()
        private const val B_92 = 0x92.toByte()
        private const val B_93 = 0x93.toByte()

        private const val B_95 = 0x95.toByte()
        private const val B_96 = 0x96.toByte()
        private const val B_97 = 0x97.toByte()

        private const val B_98 = 0x98.toByte()

        private const val B_99 = 0x99.toByte()
        private const val B_9A = 0x9A.toByte()
        private const val B_9B = 0x9B.toByte()
        private const val B_9C = 0x9C.toByte()
        private const val B_9D = 0x9D.toByte()
        private const val B_9E = 0x9E.toByte()

        private const val B_09= 0x09.toByte()

        /**
         * Checkpoint spacing in bytes for the user-1, no-response mode; with 32768, CRC segments
         * end at 32768, 65536 and so on.
         */
        var checkBytesLength = 32768

        // 固件挂载相关属性
        var mOtaFilePath: String? = null  // 当前使用的固件路径
        /**
         * Size of the selected firmware file. Zero or less makes enterOta report FIRMWARE_INVALID.
         */
        var mOtaFileSize: Long = 0L       // 当前固件文件大小

        /**
         * Progress counters shared by all instances. enterOta and releaseResource reset them, and
         * getNextDataPacket reads them, but nothing in this class advances curSendLength or
         * beforeSendLength.
         */
        var onePercentBytes = 0
        var curSendLength = 0
        var beforeSendLength = 0
        var curSendPacketLength = 0
        var crcConfirmTimes = 0
        var crcConfirm = false

        /**
         * Chooses the link packet size. A nonzero image smaller than mtu - 1 is sent whole.
         * Otherwise a non-BLE link gets 660 when stereoFlag is 1, or mtu - 1 capped at 512. BLE
         * gets 508 when mtu is above 509, else mtu - 1. Example: image 100000, mtu 512, BLE gives
         * 508; non-BLE with stereoFlag 1 gives 660.
         */
        fun calculateBLESinglePacketLen(imageSize: Int, mtu: Int, isBle: Boolean, stereoFlag: Int): Int {
            return if (imageSize != 0  && imageSize < mtu - 1) {
                imageSize
            } else {
                if (!isBle) {
                    if(stereoFlag == 1){
                        BLE_SINGLE_PACKE_MAC_BYTES_MAX_STEREO
                    } else{
                        val packetSize = mtu - 1

                        if(packetSize > BLE_SINGLE_PACKE_MAC_BYTES_MAX_TWS) BLE_SINGLE_PACKE_MAC_BYTES_MAX_TWS
                        else  packetSize
                    }
                } else if (mtu > 509) {
                    508
                } else {
                    mtu - 1
                }
            }
        }

        /**
         * Turns each pair of hex characters into one byte, so "0A1B" becomes 0x0A, 0x1B. An odd
         * length leaves a one-character last chunk, and a non-hex character makes toInt(16) throw
         * NumberFormatException.
         */
        fun hexToBytes(hex: String): ByteArray {
            return hex.chunked(2)
                .map { it.toInt(16).toByte() }
                .toByteArray()
        }

        fun toHexString(d: ByteArray) = CommonUtils.bytesToHexString(d, d.size)

        /**
         * Returns a seven-byte header whose last two bytes are cmdType and cmdId.
         * getHeaderByCmdTypeID below builds the same bytes.
         */
        fun getOTAHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
            return byteArrayOf(0x08, 0xEE.toByte(), 0x00, 0x00, 0x00, cmdType, cmdId)
        }

        fun getHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
            return byteArrayOf(0x08, 0xEE.toByte(), 0x00, 0x00, 0x00, cmdType, cmdId)
        }

        /**
         * With USER_FLAG 1 this gives 9 bytes: 0x8E, the length 4 as 04 00 00 00, then the marker.
         * Otherwise it gives 5 bytes with no length field.
         */
        fun getCurrentVersionCMD(): ByteArray {
            val opId = byteArrayOf(0x8E.toByte())
            val segCommand = if (USER_FLAG == 1) {
                intToBytesLittle(magicCode.size)
            } else {
                emptyByte
            }
            return bytesSplic(opId, segCommand, magicCode, emptyByte)
        }

        /**
         * 设置升级类型
         * @param type 升级类型
         */
        fun getSetUpgrateTypeCMD(type: Int): ByteArray {
            // Only types 1 and 2 pass through; any other value is sent as 0. With USER_FLAG 1 the
            // frame is 6 bytes: opcode, length 1, one content byte.
            val opId = byteArrayOf(0x9D.toByte())
            val segCommand = emptyByte
            val typeValue = when (type) {
                1 -> 0x01
                2 -> 0x02
                else -> 0x00
            }
            val contentDataBytes = byteArrayOf(typeValue.toByte())
            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(1) else segCommand, emptyByte, contentDataBytes)
        }

        /**
         * 选择升级端
         * 1 -> 0x01, 2 -> 0x10, 3/4 -> 0x11, 其他 -> 0x00
         */
        fun getSelectSideCMD(type:Int = 0): ByteArray{
            // The frame is opcode 0x90, a length of 1 when USER_FLAG is 1, and the one mapped side
            // byte.
            val opId = byteArrayOf(0x90.toByte())
            val segCommand = emptyByte
            val typeValue = when (type) {
                1 -> 0x01
                2 -> 0x10
                3,4 -> 0x11
                else -> 0x00
            }
            val contentBytes = byteArrayOf(typeValue.toByte())
            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(1) else segCommand, emptyByte, contentBytes)
        }

        /**
         * 查询OTA协议版本
         * @param currentOrLegacy 查询类型 false：旧版本OTA数据传输；true：新版本OTA数据传输
         */
        fun getOtaProtocolVersionCMD(currentOrLegacy: Boolean = true): ByteArray {
            // The content is four bytes with only the last one set. For true and USER_FLAG 1 the
            // frame is 0x99, 04 00 00 00, 00 00 00 01.
            val opId = byteArrayOf(0x99.toByte())
            val segCommand = emptyByte
            val contentBytes = ByteArray(4)
            val typeString = if (USER_FLAG == 1) {
                intToBytesLittle(4)
            } else {
                segCommand
            }
            contentBytes[3] = if (currentOrLegacy) 0x01 else 0x00
            return bytesSplic(opId, typeString, emptyByte, contentBytes)
        }

        /**
         * 设置OTA用户
         * @param user OTA用户
         */
        fun getSetOtaUserCMD(user: Int): ByteArray {
            val opId = byteArrayOf(0x97.toByte())
            val segCommand = emptyByte
            // toByte keeps only the low 8 bits of user, so 257 is sent as 0x01.
            val contentBytes = byteArrayOf(user.toByte())
            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(1) else segCommand, emptyByte, contentBytes)
        }

        /**
         * 整包CRC指令
         */
        fun getWholeCrcPacketCMD(): ByteArray {
            // Opcode-only request; with USER_FLAG 1 it carries a zero length field, 5 bytes in
            // all.
            val opId = byteArrayOf(0x88.toByte())
            val segCommand = emptyByte
            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(0) else segCommand, emptyByte, emptyByte)
        }

        /**
         * 角色转换请求
         */
        fun getROLESwitchRandomIDCMD(): ByteArray {
            val opId = byteArrayOf(0x9B.toByte())
            val segCommand = emptyByte
            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(0) else segCommand, emptyByte, emptyByte)
        }

        /**
         * Writes value least significant byte first; for example 92 becomes 5C 00 00 00. Negative
         * values keep their two's-complement bytes.
         */
        private fun intToBytesLittle(value: Int): ByteArray {
            val bytes = ByteArray(4)
            bytes[0] = (value and 0xFF).toByte()        // LSB
            bytes[1] = ((value shr 8) and 0xFF).toByte()
            bytes[2] = ((value shr 16) and 0xFF).toByte()
            bytes[3] = ((value shr 24) and 0xFF).toByte() // MSB
            return bytes
        }

        /**
         * Concatenates the four arrays in argument order into a new array sized to their sum.
         * getOTAConfigureCMD also uses it to lay out fixed-size blocks that are not frames.
         */
        private fun bytesSplic(
            cmdId: ByteArray,
            segCommand: ByteArray,
            magicCode: ByteArray,
            contentByte: ByteArray
        ): ByteArray {
            val bytes = ByteArray(cmdId.size + segCommand.size + magicCode.size + contentByte.size)
            arraycopy(cmdId, 0, bytes, 0, cmdId.size)
            // 拼接长度
            arraycopy(segCommand, 0, bytes, cmdId.size, segCommand.size)
            arraycopy(magicCode, 0, bytes, cmdId.size + segCommand.size, magicCode.size)
            // 拼接内容
            arraycopy(contentByte, 0, bytes, cmdId.size + segCommand.size + magicCode.size, contentByte.size)
            return bytes
        }

        /**
         * 实现CRC32校验（多项式：0xEDB88320）
         */
        fun crc32(
            data: ByteArray,
            offset: Int = 0,
            length: Int = data.size
        ): Long {
            // Reflected CRC-32 with an all-ones start and a final inversion, one bit at a time, so
            // "123456789" gives 0xCBF43926. offset + length must stay within data, or the index
            // throws.
            var crc = 0xFFFFFFFF.toInt()
            for (i in offset until offset + length) {
                crc = crc xor (data[i].toInt() and 0xFF)
                for (j in 0..7) {
                    // Is all ones when the low bit is set and zero otherwise, so the polynomial is
                    // applied without a branch.
                    val mask = -(crc and 1)
                    crc = (crc ushr 1) xor (0xEDB88320.toInt() and mask)
                }
            }
            crc = crc xor -1
            // Masks to 32 bits so the result is non-negative as a Long.
            return crc.toLong() and 0xFFFFFFFFL
        }

        /**
         * Content is the random ID, then segmentBytes, then the CRC32 of those two, little-endian.
         * With an empty randomCode and the default segment, that is 32 + 4 + 4 = 40 bytes. The
         * length field is then 44 (marker plus content), for a 49-byte frame.
         */
        fun getCheckBreakPointCMD(
            randomCode: String = "",
            segmentBytes: ByteArray = byteArrayOf(0x01, 0x02, 0x03, 0x04)
        ): ByteArray {

            val len = 16
            val opId = byteArrayOf(0x8C.toByte())
            val segCommand = emptyByte
            var randomIDData: ByteArray


            if (randomCode.length > 0) {
                randomIDData = hexToBytes(randomCode)
            } else {
                // An empty randomCode gives a zero-filled ID of len * 2 = 32 bytes.
                randomIDData = ByteArray(len * 2)
            }

            val buffer = ByteArray(randomIDData.size + segmentBytes.size)
            arraycopy(randomIDData, 0, buffer, 0, randomIDData.size)
            arraycopy(segmentBytes, 0, buffer, randomIDData.size, segmentBytes.size)
            val crc32 = crc32(buffer)
            val crc: ByteArray = byteArrayOf(
                (crc32 and 0xFF).toByte(),
                ((crc32 shr 8) and 0xFF).toByte(),
                ((crc32 shr 16) and 0xFF).toByte(),
                ((crc32 shr 24) and 0xFF).toByte()
            )
            val contentData: ByteArray = randomIDData + segmentBytes + crc

            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(magicCode.size + contentData.size) else segCommand, magicCode, contentData)
        }

        /**
         * 镜像覆盖确认包
         */
        fun getImageOverwritingConfirmationPacketCMD(): ByteArray {
            // Marker-only frame: opcode, length 4 when USER_FLAG is 1, then the marker.
            val opId = byteArrayOf(0x92.toByte())
            val segCmdId = emptyByte
            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(magicCode.size) else segCmdId, magicCode, emptyByte)
        }

        /**
         * CRC校验数据包
         * crc32
         */
        fun getCrcCheckPacketCMD(crc32: Long): ByteArray {
            val opId = byteArrayOf(0x82.toByte())
            val segCmdId = emptyByte
            // The CRC goes after the marker, least significant byte first, so the length field is
            // 4 + 4 = 8.
            val magicCode4Byte = byteArrayOf(
                (crc32 and 0xFF).toByte(),
                ((crc32 shr 8) and 0xFF).toByte(),
                ((crc32 shr 16) and 0xFF).toByte(),
                ((crc32 shr 24) and 0xFF).toByte()
            )
            val segCommand = if (USER_FLAG == 1) {
                intToBytesLittle(magicCode.size + magicCode4Byte.size)
            } else {
                segCmdId
            }
            return bytesSplic(opId, segCommand, magicCode, magicCode4Byte)
        }

        /**
         * 数据包
         */
        fun getDataPacketCMD(packetData: ByteArray): ByteArray {
            val opId = byteArrayOf(0x85.toByte())
            val segCmdId = emptyByte
            // The length field counts only packetData, not the opcode; a 656-byte payload gives a
            // 661-byte frame.
            return bytesSplic(opId, if (USER_FLAG == 1) intToBytesLittle(packetData.size) else segCmdId, emptyByte, packetData)
        }

        /**
         * 设置OTA用户、连接方式与应答模式
         */
        fun setOtaUser(user: Int, isSpp: Boolean, withoutResponse: Boolean) {
            // Writes the shared companion flags, so it affects every instance and every frame
            // built afterwards.
            USER_FLAG = user
            isSppConnect = isSpp
            isWithoutResponse = withoutResponse
            if (isSppConnect) {
                // checkBytesLength is reset to 32768 only for SPP; otherwise its current value
                // stays.
                checkBytesLength = 32768
            }
            headerLength = if (USER_FLAG == 1) 4 else 0
        }

        // 当前活跃的OTA实例，用于继续OTA流程
        private var currentInstance: OtaEventSendManager? = null

        // 是否已触发继续流程
        private var hasTriggeredContinuation = false

        // 协程锁
        private val continuationMutex = Mutex()

        // 当前活跃的OTA实例是否使用WiFi
        var currentWifiMode = false
            private set

        /**
         * runBlocking blocks the calling thread until the mutex is free. Registering a new
         * instance also clears the continuation flag, so the next continuation call can run again,
         * and resets currentWifiMode.
         */
        private fun setCurrentInstance(instance: OtaEventSendManager) = runBlocking {
            continuationMutex.withLock {
                currentInstance = instance
                hasTriggeredContinuation = false  // 重置状态
                currentWifiMode = false
            }
        }

        // 清理当前实例
        fun clearCurrentInstance() = runBlocking {
            continuationMutex.withLock {
                CommonLogUtil.i(TAG, "🧹 Clearing OTA instance")
                currentInstance = null  // 清理引用
                hasTriggeredContinuation = false
                currentWifiMode = false
            }
        }

        // 同步版本
        fun continueCurrentOtaAfterBTChannelOpened(wifi: Boolean) = runBlocking {
            // The mutex and hasTriggeredContinuation let only the first call after registration
            // continue the flow; later calls are logged and skipped until setCurrentInstance or
            // clearCurrentInstance resets the flag.
            continuationMutex.withLock {
                if (hasTriggeredContinuation) {
                    CommonLogUtil.w(TAG, "⚠️ OTA continuation process already triggered, skipping duplicate call")
                    return@runBlocking
                }

                CommonLogUtil.i(TAG, "🔔 continueCurrentOtaAfterBTChannelOpened called, currentInstance: $currentInstance")
                currentInstance?.let { instance ->
                    hasTriggeredContinuation = true
                    // Runs while the lock is held. The instance method only launches a coroutine,
                    // so the lock is released quickly.
                    instance.continueOtaAfterBTChannelOpened(wifi)
                } ?: run {
                    CommonLogUtil.w(TAG, "❌ No active OTA instance found!")
                }
            }
        }

        // 异步版本
        fun continueCurrentOtaAfterBTChannelOpenedAsync(wifi: Boolean) {
            // Each call makes its own scope and does not keep it. Failures go to the shared
            // exception handler.
            CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandlerHelper.coroutineExceptionHandler).launch {
                continueCurrentOtaAfterBTChannelOpened(wifi)
            }
        }

    }

    // OTA固件相关属性
    private var currentFirmware: FirmwarePackage? = null

    // 固件文件路径
    private var otaFilePath: String? = null

    /**
     * Calculate CRC32 directly from file using platform-specific file API
     * @param offset Starting byte offset (0 for whole file)
     * @param length Number of bytes to calculate CRC for (-1 for whole file)
     * @return CRC32 checksum value, 0 on failure
     */
    private fun calculateFileCrc32WithFileHandle(offset: Long = 0L, length: Long = -1L): Long {
        // Reads from this instance's otaFilePath, not the companion mOtaFilePath.
        val path = otaFilePath
        if (path == null) {
            CommonLogUtil.w(TAG, "File path not available for CRC32 calculation")
            return 0L
        }

        return try {
            // length -1 means the rest of the file from offset. A missing path or a thrown
            // exception is reported as 0, and that 0 is then written into the packet.
            calculateFileCrc32(path, offset, length)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Error calculating CRC32: ${e.message}")
            0L
        }
    }

    /**
     * OTA配置
     * 指令 0x86
     */
    private fun getOTAConfigureCMD(): ByteArray {
        // Builds a 92-byte data area: 4 bytes holding 88 little-endian, 4 length bytes, 4 file CRC
        // bytes, then 32 + 32 + 6 + 6 reserved bytes and a 4-byte CRC32. The result is 0x86, the
        // length 92 when USER_FLAG is 1, and the data area, 97 bytes in all.
        val commandId86 = byteArrayOf(0x86.toByte())
        val reservedBytes = ByteArray(4)
        val dataLen = ByteArray(4)
        val fileCRC = ByteArray(4)
        val reserved = ByteArray(32)
        val reserved2 = ByteArray(32)
        val reserved1 = ByteArray(6)
        val reserved3 = ByteArray(6)
        val crc32Byte = ByteArray(4)
        val segCommand = if (USER_FLAG == 1) intToBytesLittle(92) else emptyByte
        val userData = ByteArray(92)

        // 数据区长度
        val mDataAreaLength = 88

        // 数据区长度写入前4个字节
        val mDataAreaLength1 = intToBytesLittle(mDataAreaLength)
        arraycopy(mDataAreaLength1, 0, reservedBytes, 0, mDataAreaLength1.size)

        // 固件占用长度（Little Endian）
        // 从固件文件末尾读取4个字节offset值
        if (mOtaFileSize >= 4L) {
            otaFilePath?.let { path ->
                try {
                    // Reads the last four bytes of the file. Only the first three are copied into
                    // dataLen, so its top byte stays zero. A failed read leaves all four bytes
                    // zero.
                    val offsetBytes = readFileRange(path, mOtaFileSize - 4, 4)
                    if (offsetBytes != null && offsetBytes.size >= 3) {
                        dataLen[0] = offsetBytes[0]
                        dataLen[1] = offsetBytes[1]
                        dataLen[2] = offsetBytes[2]
                    }
                    CommonLogUtil.d(TAG, "✅ Read offset from file end using platform API")
                } catch (e: Exception) {
                    CommonLogUtil.e(TAG, "Failed to read firmware offset: ${e.message}")
                }
            }
        }

        // 文件CRC校验
        fileCRC[0] = 0

        // bytes holds 4 + 4 + 4 + 32 = 44 bytes and bytes1 holds 32 + 6 + 6 + 4 = 48, which
        // together fill the 92-byte data area exactly.
        val bytes = bytesSplic(reservedBytes, dataLen, fileCRC, reserved)
        val bytes1 = bytesSplic(reserved2, reserved1, reserved3, crc32Byte)

        // 拼接数据区
        arraycopy(bytes, 0, userData, 0, bytes.size)
        arraycopy(bytes1, 0, userData, bytes.size, bytes1.size)

        // 计算前88字节的CRC32
        val crc = crc32(userData, 0, 88)
        crc32Byte[0] = (crc and 0xFF).toByte()
        crc32Byte[1] = ((crc shr 8) and 0xFF).toByte()
        crc32Byte[2] = ((crc shr 16) and 0xFF).toByte()
        crc32Byte[3] = ((crc shr 24) and 0xFF).toByte()

        // 拼装CRC32校验到内容包最末
        arraycopy(crc32Byte, 0, userData, 88, crc32Byte.size)

        return bytesSplic(commandId86, segCommand, emptyByte, userData)
    }

    /**
     * 启动OTA指令
     */
    private fun getStartOTAPacketCMD(): ByteArray {
        // The content is 8 bytes: the file size, then the CRC32 of the whole file, both
        // little-endian. The frame is opcode, length 12, marker and content, 17 bytes. Any
        // exception gives an empty array, and sendStartOtaPacket passes that array on unchanged.
        val opId = byteArrayOf(0x80.toByte())
        val dataSizeBytes = ByteArray(4)  // 文件CRC32 4字节
        val segCommand = if (USER_FLAG == 1) {
            intToBytesLittle(magicCode.size + 8)
        } else {
            emptyByte
        }
        val dataPacketBytes = ByteArray(8)

        try {
            // 数据包大小总和 (byte0-byte3) - file size
            var dataSize = mOtaFileSize.toInt()
            CommonLogUtil.i(TAG, "getStartOTAPacketCMD → dataSize=${dataSize}")

            // 计算整个文件的CRC
            val crc32 = calculateFileCrc32WithFileHandle()
            CommonLogUtil.i(TAG, "getStartOTAPacketCMD crc32=${crc32}")

            val len = intToBytesLittle(dataSize)

            // 小端序存储
            dataSizeBytes[0] = (crc32 and 0xFF).toByte()
            dataSizeBytes[1] = ((crc32 shr 8) and 0xFF).toByte()
            dataSizeBytes[2] = ((crc32 shr 16) and 0xFF).toByte()
            dataSizeBytes[3] = ((crc32 shr 24) and 0xFF).toByte()

            arraycopy(len, 0, dataPacketBytes, 0, len.size)
            arraycopy(dataSizeBytes, 0, dataPacketBytes, len.size, dataSizeBytes.size)
        } catch (exception: Exception) {
            CommonLogUtil.e(TAG, "getStartOTAPacketCMD Exception: ${exception.message}")
            return ByteArray(0)
        }

        return bytesSplic(opId, segCommand, magicCode, dataPacketBytes)
    }

    /**
     * 通过sendOtaCommand发送OTA协议数据
     */
    private fun sendBesOtaProtocolData(bytes: ByteArray) {
        device.sendOtaCommand(bytes, null)
    }

    /**
     * 蓝牙通道打开后继续OTA流程
     */
    fun continueOtaAfterBTChannelOpened(wifi: Boolean) {
        // The link is treated as BLE when the OTA SPP link is not connected. With a large file and
        // MTU 512, BLE gives 508 - 4 = 504 payload bytes, and SPP with stereoFlag 1 gives 660 - 4
        // = 656.
        val isBle = !device.mDeviceConnectManager.otaSppLink.isConnected()
        packetPayload = calculateBLESinglePacketLen(mOtaFileSize.toInt(), DEFAULT_MTU, isBle, 1) - headerLength

        CommonLogUtil.i(TAG, "✅ ${toLogSafeMac(device.mMacAddress)} " + "Bluetooth channel opened, continuing OTA flow...")

        // 在协程中按延时依次发送指令
        val otaScope =
                kotlinx.coroutines.CoroutineScope(
                        kotlinx.coroutines.SupervisorJob() +
                                kotlinx.coroutines.Dispatchers.Default +
                                CoroutineExceptionHandlerHelper.coroutineExceptionHandler
                )

        // Returns without waiting. The coroutine waits 500 ms, sends the prepare command with 0x01
        // for WiFi or 0x00 for BT, waits another 500 ms, and then sends the version query.
        otaScope.launch {
            CommonLogUtil.i(TAG, "📤 Sending PREPARE_OTA_PACKET command...")
            kotlinx.coroutines.delay(500)
            device.sendCommand(getHeaderByCmdTypeID(0x01.toByte(), 0xBB.toByte()), if (wifi) byteArrayOf(0x01) else byteArrayOf(0x00))

            kotlinx.coroutines.delay(500)
            CommonLogUtil.i(TAG, "📤 Sending OTA protocol version query...")
            sendOtaProtocolVersion(true)
        }
    }

    fun sendOtaProtocolVersion(currentOrLegacy: Boolean = true) {
        CommonLogUtil.i(TAG, "send OTA protocol version query")
        sendBesOtaProtocolData(getOtaProtocolVersionCMD(currentOrLegacy))
    }

    /**
     * 进入ota模式 初始化ota相关参数等待后续动作执行
     * @param firmware 固件包
     * @param wifi true：wifi包
     */
    fun enterOta(firmware: FirmwarePackage, wifi: Boolean) {
        // setCurrentInstance clears currentWifiMode, so currentWifiMode must be set after it.
        // setOtaUser(1, true, true) then selects length fields, checkpoints every checkBytesLength
        // bytes and a 4-byte header.
        currentFirmware = firmware
        setCurrentInstance(this)
        CommonLogUtil.i(TAG, "📝 Set current OTA instance: ${toLogSafeMac(device.mMacAddress)}, wifi mode: $wifi")
        currentWifiMode = wifi
        setOtaUser(1, true, true)

        val filePath: String?
        if (wifi) {
            filePath = firmware.wififilePath
            if (filePath == null) {
                CommonLogUtil.e(TAG, "WiFi firmware file path is null")
                device.otaListener?.onError(OTAError.FIRMWARE_INVALID)
                return
            }

            CommonLogUtil.i(TAG, "firmware.wififilePath wifiPath:$filePath")
        } else {
            filePath = firmware.btfilePath
            if (filePath == null) {
                CommonLogUtil.e(TAG, "BT firmware file path is null")
                device.otaListener?.onError(OTAError.FIRMWARE_INVALID)
                return
            }
            CommonLogUtil.i(TAG, "firmware.btPath btPath:$filePath")
        }

        // 设置文件路径并获取文件大小
        otaFilePath = filePath
        mOtaFilePath = filePath
        // Both the instance path and the companion path are set, because the CRC and read helpers
        // use the instance path while the size and logging use the companion fields.
        mOtaFileSize = getFileSize(filePath)

        // 检查文件大小有效性
        try {
            if (mOtaFileSize <= 0) {
                CommonLogUtil.e(TAG, "Invalid firmware file size: $mOtaFileSize")
                device.otaListener?.onError(OTAError.FIRMWARE_INVALID)
                return
            }

            CommonLogUtil.i(TAG, "Firmware file loaded: $mOtaFilePath, size: $mOtaFileSize")
            CommonLogUtil.i(TAG, "File ready for OTA data transmission")
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to open firmware file btfilePath: ${firmware.btfilePath},wififilePath${firmware.wififilePath} " + " error: ${e.message}")
            device.otaListener?.onError(OTAError.FIRMWARE_INVALID)
            return
        }

        // Restarts progress from zero so the next getNextDataPacket reads from the start of the
        // file.
        curSendLength = 0
        beforeSendLength = 0
        crcConfirmTimes = 0
        crcConfirm = false

        // iOS直接继续OTA流程
        if (platform() == "iOS") {
            CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} iOS OTA - continue OTA flow immediately")
            continueOtaAfterBTChannelOpened(wifi)
            return
        } else {
            CommonLogUtil.i(TAG, "${toLogSafeMac(device.mMacAddress)} Android OTA - sending OPEN_BT_TRANSPORT command, waiting for pairing confirmation...")

            // 发送 OPEN_BT_TRANSPORT 指令，等待配对确认
            device.sendCommand(getHeaderByCmdTypeID(0x1A.toByte(), 0x0F.toByte()), byteArrayOf(0x00))
        }
    }

    /**
     * 发送校验
     */
    fun getCrc32CommandPacket(): ByteArray {
        // If there is nothing to check yet, the segment is empty and the frame is opcode, length 4
        // and marker only.
        val segmentBytes: ByteArray = getCrc32OfSegment()

        val opId = byteArrayOf(0x82.toByte())
        val segCommand = if (USER_FLAG == 1) {
            intToBytesLittle(magicCode.size + segmentBytes.size)
        } else {
            emptyByte
        }

        return bytesSplic(opId, segCommand, magicCode, segmentBytes)
    }

    /**
     * 获取特定段的CRC32校验值
     * @return CRC32校验值的字节数组表示
     */
    fun getCrc32OfSegment(): ByteArray {
        // The segment starts at the last checkpoint boundary. For example, with crcConfirmTimes 2,
        // checkBytesLength 32768 and curSendLength 70000, it covers bytes 65536 to 69999, which is
        // 4464 bytes.
        var packetLimit = onePercentBytes * crcConfirmTimes
        if (USER_FLAG == 1 && isWithoutResponse) {
            packetLimit = checkBytesLength * crcConfirmTimes
        }

        CommonLogUtil.i(TAG, "getCrc32OfSegment startPos=$packetLimit checkBytesLength=$checkBytesLength crcConfirmTimes=$crcConfirmTimes")

        // 当前段的长度
        val curPacketLimit = curSendLength - packetLimit
        CommonLogUtil.i(TAG, "getCrc32OfSegment curSendLength=$curSendLength segmentSize=$curPacketLimit")

        if (curPacketLimit <= 0) {
            // 没有待校验的数据
            return ByteArray(0)
        }

        val segmentCrc32 = calculateFileCrc32WithFileHandle(packetLimit.toLong(), curPacketLimit.toLong())
        val result = byteArrayOf(
            (segmentCrc32 and 0xFF).toByte(),
            ((segmentCrc32 shr 8) and 0xFF).toByte(),
            ((segmentCrc32 shr 16) and 0xFF).toByte(),
            ((segmentCrc32 shr 24) and 0xFF).toByte()
        )
        return result
    }

    /**
     * 获取下一个OTA数据包
     * @return 数据包的字节数组，如果已发送完成或读取失败则返回空数组
     */
    fun getNextDataPacket(): ByteArray {
        // Picks how many bytes to read from curSendLength without advancing any counter.
        // crcConfirm is only set to true here; enterOta and releaseResource clear it.
        if (curSendLength.toLong() >= mOtaFileSize) {
            return ByteArray(0) // All data sent
        }

        if (USER_FLAG == 1 && isWithoutResponse) {
            // 发送过但是未发送CRC校验，本次发送一个检查点
            if (beforeSendLength >= checkBytesLength && crcConfirmTimes == 0) {
                crcConfirmTimes = beforeSendLength / checkBytesLength
                curSendPacketLength = packetPayload
            } else {
                // 本次发送后是否会达到检查点
                val willReach = curSendLength + packetPayload
                val readPacketEndPos = (crcConfirmTimes + 1) * checkBytesLength

                if (willReach < mOtaFileSize) {
                    // 如果本次发送完成会到达检查点，只发送到检查点
                    if (willReach >= readPacketEndPos) {
                        crcConfirm = true
                        curSendPacketLength = readPacketEndPos - curSendLength
                    } else {
                        // 正常发送，不会到检查点
                        curSendPacketLength = packetPayload
                    }
                } else {
                    // 将结束本次传输，也是最后一片数据
                    crcConfirm = true
                    // When the next payload would reach or pass the file end, only the remainder
                    // is sent. For example, 99900 sent of 100000 gives 100 bytes.
                    curSendPacketLength = (mOtaFileSize - curSendLength.toLong()).toInt()
                }
            }
        } else {
            // 发送过但是未发送CRC校验，本次发送一个检查点
            if (beforeSendLength > 0 && crcConfirmTimes == 0) {
                // Same resume rule, but using onePercentBytes, which must be nonzero here because
                // it is the divisor.
                crcConfirmTimes = beforeSendLength / onePercentBytes
                curSendPacketLength = packetPayload
            } else {
                // 本次发送后是否会达到检查点
                val willReach = curSendLength + packetPayload
                val readPacketEndPos = (crcConfirmTimes + 1) * onePercentBytes
                if (willReach >= readPacketEndPos) {
                    // 会到达检查点，只发送到检查点
                    crcConfirm = true
                    curSendPacketLength = readPacketEndPos - curSendLength
                } else if (willReach > mOtaFileSize) {
                    // 将结束本次传输，也是最后一片数据
                    crcConfirm = true
                    curSendPacketLength = (mOtaFileSize - curSendLength.toLong()).toInt()
                } else {
                    curSendPacketLength = packetPayload
                }
            }
        }

        // Ensure we don't exceed the maximum packet length limit
        val maxPacketLimit = 32768
        // No slice is larger than 32768 bytes, whatever the branches above chose.
        if (curSendPacketLength > maxPacketLimit) {
            CommonLogUtil.w(TAG, "curSendPacketLength($curSendPacketLength) > maxPacketLimit($maxPacketLimit), clip to limit")
            curSendPacketLength = maxPacketLimit
        }

        val readEndPosition = (curSendLength + curSendPacketLength).coerceAtMost(mOtaFileSize.toInt())

        val filePath = otaFilePath
        if (filePath == null) {
            CommonLogUtil.e(TAG, "File path not available")
            return ByteArray(0)
        }

        return try {
            // Use platform-specific file API to read data range
            val packet = readFileRange(filePath, curSendLength.toLong(), curSendPacketLength)
            if (packet != null) {
                packet
            } else {
                CommonLogUtil.e(TAG, "Failed to read data from filePath:${filePath}")
                return ByteArray(0)
            }
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to read data from file: ${e.message}")
            return ByteArray(0)
        }
    }

    /**
     * 释放OTA相关资源 - 确保完全清理OTA状态
     * 当OTA完成、失败或取消时调用此方法
     */
    fun releaseResource() {
        // Resets the shared companion state and this instance's fields, and restores
        // checkBytesLength to 32768. It does not clear currentInstance; clearCurrentInstance does
        // that.
        CommonLogUtil.i(TAG, "Release all OTA resources")

        // 清理固件相关属性
        currentFirmware = null

        // 清理文件路径和大小
        otaFilePath = null
        mOtaFilePath = null
        mOtaFileSize = 0L

        // 重置进度
        packetPayload = 0
        onePercentBytes = 0
        curSendLength = 0
        beforeSendLength = 0
        curSendPacketLength = 0
        crcConfirmTimes = 0
        crcConfirm = false

        // 重置校验长度
        checkBytesLength = 32768
        CommonLogUtil.i(TAG, "✅ All OTA resources have been cleaned")
    }

    /**
     * 检查断点
     */
    fun sendCheckBreakPoint(randomCode: String = "") {
        CommonLogUtil.i(TAG, "send check break point")

        // An empty randomCode sends the zero-filled 32-byte ID described in getCheckBreakPointCMD.
        sendBesOtaProtocolData(getCheckBreakPointCMD(randomCode))
    }

    /**
     * 发送CRC校验包
     */
    fun sendCrcCheckPacket() {
        // Sends the CRC of the data since the last checkpoint, using the current crcConfirmTimes
        // and curSendLength.
        val data = getCrc32CommandPacket()
        sendBesOtaProtocolData(data)
    }

    /**
     * 发送获取硬件信息
     */
    fun sendGetHardwareInfo() {
        CommonLogUtil.i(TAG, "send get hardware info")
        sendBesOtaProtocolData(getCurrentVersionCMD())
    }

    /**
     * 获取随机ID
     */
    fun sendGetRoleSwitchRandomID() {
        CommonLogUtil.i(TAG, "send get role switch random ID")
        sendBesOtaProtocolData(getROLESwitchRandomIDCMD())
    }

    /**
     * 发送镜像覆盖确认包
     */
    fun sendImageOverwritingConfirmation() {
        CommonLogUtil.i(TAG, "send image overwriting confirmation")
        sendBesOtaProtocolData(getImageOverwritingConfirmationPacketCMD())
    }

    /**
     * 发送OTA配置
     */
    fun sendOtaConfigure() {
        // Needs enterOta to have set the firmware first; the configure frame also reads
        // mOtaFileSize and otaFilePath.
        if (currentFirmware != null) {
            CommonLogUtil.i(TAG, "start OTA transfer: firmware size=$mOtaFileSize")
            CommonLogUtil.i(TAG, "send OTA configure, length: $mOtaFileSize")

            sendBesOtaProtocolData(getOTAConfigureCMD())
        } else {
            CommonLogUtil.e(TAG, "sendOtaConfigure called but currentFirmware is null ❌")
        }
    }

    /**
     * 发送数据包
     * @param packetData 数据包内容
     */
    fun sendOtaDataPacket(packetData: ByteArray) {
        // packetData is normally the result of getNextDataPacket, wrapped here in an opcode 0x85
        // frame.
        sendBesOtaProtocolData(getDataPacketCMD(packetData))
    }

    /**
     * 设置选择端
     */
    fun sendSelectSide(type: Int = 0) {
        CommonLogUtil.i(TAG, "send select side: $type")
        sendBesOtaProtocolData(getSelectSideCMD(type))
    }

    /**
     * 设置OTA用户
     */
    fun sendSetOtaUser(user: Int) {
        CommonLogUtil.i(TAG, "send set OTA user: $user")
        sendBesOtaProtocolData(getSetOtaUserCMD(user))
    }

    /**
     * 设置升级类型
     * @param type 升级类型
     */
    fun sendSetUpgradeType(type: Int) {
        CommonLogUtil.i(TAG, "send set upgrade type: $type")
        sendBesOtaProtocolData(getSetUpgrateTypeCMD(type))
    }

    fun sendStartOtaPacket() {
        CommonLogUtil.i(TAG, "send start OTA packet, ")
        // Sends the size and whole-file CRC of the file that enterOta selected.
        sendBesOtaProtocolData(getStartOTAPacketCMD())
    }

    fun sendWholeCrcPacket() {
        sendBesOtaProtocolData(getWholeCrcPacketCMD())
    }

}
