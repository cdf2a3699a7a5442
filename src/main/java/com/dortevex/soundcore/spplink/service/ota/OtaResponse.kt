package com.dortevex.soundcore.spplink.service.ota

/** Sealed class representing all parsed OTA responses. */
sealed class OtaResponse {

    /** Hardware info reply */
    data class HwInfo(
        val versionLeft: String,
        val versionRight: String,
        val deviceType: Int
    ) : OtaResponse()

    /** Version reply with software/hardware versions and MTU */
    data class Version(
        val swVersion: String,
        val hwVersion: String,
        val mtu: Int
    ) : OtaResponse()

    /** Protocol version reply */
    class ProtocolVersion : OtaResponse()

    /** Set user info reply */
    class SetUser() : OtaResponse()

    /**
     * Whole-image CRC reply. It is a plain class with no fields, so two instances are never equal;
     * match it with an is check.
     */
    class CrcWhole(): OtaResponse()

    /**
     * Failure counterpart of CrcWhole; it also has no fields and is matched by type, not by
     * equality.
     */
    class CrcWholeFailed() : OtaResponse()

    /**
     * Per-package CRC reply, paired with CrcPackageFailed below.
     */
    class CrcPackage(): OtaResponse()

    /** CRC package failed reply */
    class CrcPackageFailed() : OtaResponse()

    /** Continue reply */
    class Continue() : OtaResponse()

    /** Pause reply */
    class Pause() : OtaResponse()

    /** Breakpoint info reply with breakpoint length */
    data class Breakpoint(val length: Int) : OtaResponse()

    /** Disconnect reply */
    class Disconnect() : OtaResponse()


    /** Side select reply */
    class SideSelect() : OtaResponse()

    /** Enter OTA mode reply */
    class EnterOk() : OtaResponse()

    /** Upgrade type reply */
    class UpgradeType() : OtaResponse()

    /** Configure OTA reply */
    class Configure : OtaResponse()

    /** Send data ACK reply */
    class SendDataAck() : OtaResponse()

    /** Image overwrite confirm reply */
    class ImageOverConfirm () : OtaResponse()

    /** WiFi OTA complete reply */
    class WifiOTAComplete() : OtaResponse()

    /** Finish OTA successfully */
    class FinishOk(): OtaResponse()

    /** Progress update */
    data class Progress(val seq: Int = -1) : OtaResponse()

    /** Packet acknowledged */
    data class Ack(val seq: Int) : OtaResponse()

    /** Packet NACK */
    data class Nack(val seq: Int, val reason: String) : OtaResponse()

    /** Unknown or error */
    data class Error(val reason: String) : OtaResponse()

    /** Unknown opcode / raw data */
    data class Unknown(val data: ByteArray) : OtaResponse()

    /** BT role switch random ID received */
    data class RoleSwitchRandomId(val randomId: String) : OtaResponse()

    /** BT role switch completed successfully */
    class RoleSwitchComplete : OtaResponse()
}
