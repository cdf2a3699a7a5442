/*
 * Builds the byte commands sent to the device during an OTA run and turns each reply into an
 * OtaResponse, as a singleton implementing OtaProtocol. Each builder returns a pair of a short
 * command and an optional body: the data packet puts a little-endian 32-bit sequence number before
 * its payload, while the enter and finish commands carry no body. parseResponse chooses a result
 * by the first byte of the reply and, for the CRC and WiFi replies, by the bytes at fixed
 * positions after it. The public counters below live in this shared object, so they keep their
 * values between calls and between runs until a caller changes them. The 0x9A reply also calls
 * OtaEventSendManager.setOtaUser before returning.
 */
package com.dortevex.soundcore.spplink.service.ota

import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import java.io.IOException

/**
 * BES OTA protocol handler.
 * Implements [OtaProtocol] using the BES bluetooth OTA command format.
 *
 * Response header byte identifies the command:
 *   0x81 → Version
 *   0x8D → Breakpoint
 *   0x8F → HwInfo
 *   0x91 → SideSelect
 *   0x87 → Configure
 *   0x83 → CrcPackage / CrcPackageFailed
 *   0x84 → CrcWhole / CrcWholeFailed
 *   0x9A → ProtocolVersion
 *   0x98 → SetUser
 */
object BesOtaProtocol : OtaProtocol {
    const val TAG = "BesOtaProtocol"


    /**
     * Each constant is stored as a signed byte (0x81 becomes -127), so a plain == against
     * packet[0], which is also signed, matches the reply header.
     */
    private const val commandId80: Byte = 0x80.toByte() // B_80
    private const val commandId81: Byte = 0x81.toByte() // B_81
    private const val commandId82: Byte = 0x82.toByte() // B_82
    private const val commandId83: Byte = 0x83.toByte() // B_83
    private const val commandId84: Byte = 0x84.toByte() // B_84
    private const val commandId85: Byte = 0x85.toByte() // B_85
    private const val commandId86: Byte = 0x86.toByte() // B_86
    private const val commandId87: Byte = 0x87.toByte() // B_87
    private const val commandId88: Byte = 0x88.toByte() // B_88
    private const val commandId8B: Byte = 0x8B.toByte() // B_8B
    private const val commandId8C: Byte = 0x8C.toByte() // B_8C
    private const val commandId8D: Byte = 0x8D.toByte() // B_8D
    private const val commandId8E: Byte = 0x8E.toByte() // B_8E
    private const val commandId8F: Byte = 0x8F.toByte() // B_8F
    private const val commandId90: Byte = 0x90.toByte() // B_90
    private const val commandId91: Byte = 0x91.toByte() // B_91
    private const val commandId92: Byte = 0x92.toByte() // B_92
    private const val commandId93: Byte = 0x93.toByte() // B_93
    private const val commandId95: Byte = 0x95.toByte() // B_95
    private const val commandId96: Byte = 0x96.toByte() // B_96
    private const val commandId97: Byte = 0x97.toByte() // B_97
    private const val commandId98: Byte = 0x98.toByte() // B_98
    private const val commandId99: Byte = 0x99.toByte() // B_99
    private const val commandId9A: Byte = 0x9A.toByte() // B_9A
    private const val commandId9B: Byte = 0x9B.toByte() // B_9B
    private const val commandId9C: Byte = 0x9C.toByte() // B_9C
    private const val commandId9D: Byte = 0x9D.toByte() // B_9D
    private const val commandId9E: Byte = 0x9E.toByte() // B_9E
    private const val commandId09: Byte = 0x09.toByte()

    /**
     * Only read here, when a 0x8D reply is turned into Breakpoint; the value is whatever a caller
     * last stored, 0 until then.
     */
    var curSendLength: Int = 0
    var curConfirmLength: Int = 0
    var beforeSendLength: Int = 0
    /**
     * On each successful 0x83 reply, crcConfirm is set to false and crcConfirmTimes is increased;
     * nothing in this object clears them.
     */
    var crcConfirm: Boolean = false
    var crcConfirmTimes: Int = 0

    /** Constructs the ENTER_OTA command to enter OTA mode. */
    override fun makeEnterOtaCommand(targetVersion: String, firmwareSize: Int): Pair<ByteArray, ByteArray?> {
        // Every two hex digits become one byte, so the 16-character string gives 8 bytes; the body
        // is null.
        val str = "08EE00000001BB0B"
        val bytes = str.chunked(2)
                .map { it.toInt(16).toByte() }
                .toByteArray()
        return Pair(bytes, null)
    }

    /** Constructs a data packet: the little-endian sequence number followed by the payload. */
    override fun makeDataPacketCommand(seq: Int, payload: ByteArray): Pair<ByteArray, ByteArray?> {
        // Command is 0xAA 0x55 followed by a type byte: 0x02 here and 0x03 in makeFinishCommand.
        var command = ByteArray(3)
        command[0] = (0xAA).toByte()
        command[1] = (0x55).toByte()
        command[2] = (0x02).toByte()

        // The body is four bytes longer than the payload, to hold the sequence number in front of
        // it.
        val seqAndPayload = ByteArray(payload.size + 4)

        // Least significant byte first: seq 300 (0x12C) gives 2C 01 00 00, and seq -1 gives FF FF
        // FF FF because each shift is masked to 8 bits.
        seqAndPayload[0] = (seq and 0xFF).toByte()
        seqAndPayload[1] = ((seq shr 8) and 0xFF).toByte()
        seqAndPayload[2] = ((seq shr 16) and 0xFF).toByte()
        seqAndPayload[3] = ((seq shr 24) and 0xFF).toByte()
        // An empty payload leaves a 4-byte body with only the sequence number.
        System.arraycopy(payload, 0, seqAndPayload, 4, payload.size)

        return Pair(command,seqAndPayload)
    }

    /**
     * Same 0xAA 0x55 prefix as the data packet, with type 0x03 and no body.
     */
    override fun makeFinishCommand(): Pair<ByteArray, ByteArray?> {
        var command = ByteArray(3)
        command[0] = (0xAA).toByte()
        command[1] = (0x55).toByte()
        command[2] = (0x03).toByte()

        return Pair(command,null)
    }


    @Throws(IOException::class)
    override fun parseResponse(packet: ByteArray): OtaResponse {
        // Returning here keeps packet[0] below from throwing on an empty array.
        if (packet.isEmpty()) {
            CommonLogUtil.e(TAG, "parseResponse: packet is empty")
            return OtaResponse.Error("Empty packet")
        }

        val header = packet[0]

        // The branches are tested in order and the first matching header wins; each header is
        // tested once.
        return when{

            header == commandId9A -> {
                CommonLogUtil.i(TAG, "parseResponse: B_9A protocol version")
                // This is a side effect of parsing, so calling parseResponse twice with the same
                // 0x9A reply calls setOtaUser twice.
                OtaEventSendManager.setOtaUser(1, true, true)
                OtaResponse.ProtocolVersion()
            }
           header == commandId98 -> {
                CommonLogUtil.i(TAG, "parseResponse: B_98 set OTA user")
                OtaResponse.SetUser()
            }
             header == commandId8F -> {
                 CommonLogUtil.i(TAG, "parseResponse: B_8F")
                 // These values are fixed and are not read from the packet.
                 OtaResponse.HwInfo(
                                versionLeft = "l",              // Left device broadcast name
                                versionRight = "r",             // Right device broadcast name
                                deviceType =0               // VDO capability
                        )
            }
            header == commandId91 -> {
                CommonLogUtil.i(TAG, "parseResponse: B_91")
                OtaResponse.SideSelect()
            }
            header == commandId8D -> {
                CommonLogUtil.i(TAG, "parseResponse: B_8D")
                // The offset is taken from curSendLength, not from the reply bytes.
                OtaResponse.Breakpoint(curSendLength)
            }

            header == commandId81 -> {
                CommonLogUtil.i(TAG, "parseResponse: B_81")
                // Fixed values; the reply's other bytes are not read.
                OtaResponse.Version(
                                swVersion = "1",
                                hwVersion = "1",
                                mtu = 512
                        )
            }
            header == commandId87 -> {
                CommonLogUtil.i(TAG, "ota parseResponse: B_87")
                OtaResponse.Configure()
            }

            header == commandId83 -> {
                CommonLogUtil.i(TAG, "parseResponse: B_83")
                // byte[5] == 0x00 means the segment CRC check failed
                if (packet.size >= 6 && packet[5] == 0.toByte()) {
                    CommonLogUtil.w(TAG, "B_83: CRC check failed (checkResult=0x00)")
                    OtaResponse.CrcPackageFailed()
                } else {
                    // Only the success path updates the counters; a failed check leaves them as
                    // they were.
                    crcConfirmTimes++
                    crcConfirm = false
                    OtaResponse.CrcPackage()
                }
            }
            header == commandId84 ->{
                CommonLogUtil.i(TAG, "parseResponse: B_84")
                // Whole-package CRC failure: 0x00 at byte[1] or 0x02-0x09 at byte[5] both mean failure
                if (packet.size >= 2 && packet[1] == 0.toByte()) {
                    CommonLogUtil.e(TAG, "B_84: whole CRC check failed 0x00, received=8400, len=${packet.size}")
                    OtaResponse.CrcWholeFailed()
                } else if (packet.size >= 6) {
                    val resultByte: Byte = packet[5]
                    // Byte 5 equal to 1 means success and 2 to 9 mean failure; 0 and every other
                    // value give Unknown, including bytes at 0x80 and above, which are negative
                    // here.
                    when (resultByte) {
                        in 2..9 -> {
                            CommonLogUtil.e(TAG, "B_84: whole CRC check failed,0x02..0x09 len=${packet.size}, resultByte=${resultByte.toInt()}")
                            OtaResponse.CrcWholeFailed()
                        }
                        1.toByte() -> {
                            OtaResponse.CrcWhole()
                        }
                        else -> {
                            CommonLogUtil.e(TAG, "B_84: whole CRC check failed,others len=${packet.size}, resultByte=${resultByte.toInt()}")
                            OtaResponse.Unknown(packet)
                        }
                    }
                } else {
                    // Reached when the reply has only the header byte, or 2 to 5 bytes with a
                    // nonzero byte 1.
                    CommonLogUtil.e(TAG, "B_84: Unknown, packet size < 6")
                    OtaResponse.Unknown(packet)
                }
            }
            header == commandId93 -> {
                CommonLogUtil.i(TAG, "parseResponse: B_93")

                OtaResponse.ImageOverConfirm()
            }

            header == commandId95 -> {
                CommonLogUtil.w(TAG, "parseResponse: B_95 disconnect")
                OtaResponse.Disconnect()
            }

            header == commandId96 -> {
                CommonLogUtil.i(TAG, "parseResponse: B_96 role switch completed")
                OtaResponse.RoleSwitchComplete()
            }

            header == commandId9E -> {
                CommonLogUtil.i(TAG, "parseResponse: B_9E set upgrade type")
                OtaResponse.UpgradeType()
            }
            header == commandId9C -> {
                CommonLogUtil.i(TAG, "parseResponse: B_9C role switch random ID")
                // Every byte becomes two uppercase hex digits and the last four characters are
                // kept, which are the last two bytes: a reply ending 1A 2B gives "1A2B", while a
                // header-only reply gives just "9C".
                val randomId = packet.joinToString("") { "%02X".format(it) }.takeLast(4)
                OtaResponse.RoleSwitchRandomId(randomId)
            }

            header == commandId8B -> {
                CommonLogUtil.i(TAG, "parseResponse: B_8B")
                OtaResponse.SendDataAck()
            }

            header == commandId09 -> {
                CommonLogUtil.i(TAG, "parseResponse: B_09")
                // 0xBA at byte[6] marks the end of the WiFi OTA packet
                if (packet.size >= 7 && packet[6] == 0xBA.toByte()) {
                    CommonLogUtil.i(TAG, "parseResponse: COMMAND_ID_END_WIFI_OTA_PACKET")
                    OtaResponse.WifiOTAComplete()
                }else{
                    CommonLogUtil.i(TAG, "parseResponse: Unknown")
                    OtaResponse.Unknown(packet)
                }

            }



            else -> {
                // toUByte logs the header as 0 to 255, so 0xA0 prints as 160 rather than -96.
                CommonLogUtil.w(TAG, "parseResponse: unknown header=${packet[0].toUByte()}")
                OtaResponse.Unknown(packet)
            }
        }
    }

}
