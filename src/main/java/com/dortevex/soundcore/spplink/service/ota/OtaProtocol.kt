package com.dortevex.soundcore.spplink.service.ota

import java.io.IOException

/**
 * Low-level OTA protocol interface.
 */
interface OtaProtocol {
    /** Build enter OTA command */
    fun makeEnterOtaCommand(targetVersion: String, firmwareSize: Int): Pair<ByteArray?, ByteArray?>?

    /** Build data packet command */
    fun makeDataPacketCommand(seq: Int, payload: ByteArray): Pair<ByteArray?, ByteArray?>?

    /** Build finish command */
    fun makeFinishCommand(): Pair<ByteArray?, ByteArray?>?

    /** Parse raw OTA response */
    @Throws(IOException::class)
    fun parseResponse(packet: ByteArray): OtaResponse
}
