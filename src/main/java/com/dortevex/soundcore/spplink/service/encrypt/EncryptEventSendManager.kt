/*
 * Sends encryption-related commands to a device. Each is framed with a seven-byte header of five
 * fixed bytes plus the command type and ID.
 */
package com.dortevex.soundcore.spplink.service.encrypt

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.utils.CommonUtils

class EncryptEventSendManager(val device: SoundcoreDevice) {

    companion object {
        private const val TAG = "AudioManager"
    }

    fun notifyEncryptFileData(publicKey: String) {
        device.sendCommand(getHeaderByCmdTypeID(0x2E, 0x01), CommonUtils.hexToByteArray(publicKey))
    }


    /**
     * For (0x2E, 0x01) this yields 08 EE 00 00 00 2E 01.
     */
    fun getHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
        val head = byteArrayOf(0x08, 0xEE.toByte(), 0x00, 0x00, 0x00)
        return byteArrayOf(*head, cmdType, cmdId)
    }


}
