/*
 * Handles full packets from the link and, for an encryption reply, pulls out the device's public
 * key and 32 random bytes. It passes them with the app private key and device MAC to
 * generateSessionKeyAndSave, then reports the outcome through the OnEncryptCallback.
 * setEncryptParams must run before the reply arrives, because those two fields are read only when
 * the reply is processed. Packets with any other flag or status are ignored without a callback.
 */
package com.dortevex.soundcore.spplink.service.encrypt

import com.dortevex.soundcore.spplink.generateSessionKeyAndSave
import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CommonUtils

class EncryptMessageDispatch(val callback: OnEncryptCallback) : OnReceiveFullPackage {
    private var deviceMac = ""
    private var appPrivateKey = ""
    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        // Packets that fail the shared validity check are dropped without logging here or
        // notifying the callback.
        if (!CommonUtils.isValidPacket(data, length, 10, "AudioTransportImp")) {
            return
        }
        var commandFlag = data[5]
        var status = data[6]
        // Byte 4 packs two values: its low nibble becomes commandId and its high nibble extBits.
        var commandId = CommonUtils.getLowFour(data[4])
        var extBits = CommonUtils.getHighFour(data[4])
        // Only flag 46 with status 1 reaches key processing; any other combination is ignored.
        if (46.toByte() == commandFlag) {
            if (1.toByte() == status) {
                onReceiveEncryptData(data, commandId)
            }
        }
    }

    private fun onReceiveEncryptData(subData: ByteArray, successFlag: Int) {
        // The reads below cover offsets 9 to 105, since 9+65=74 and 74+32=106, so shorter payloads
        // are rejected before any slicing.
        if (subData.size < 107) {
            CommonLogUtil.e("AudioTransportImp", "onReceiveEncryptData data illegal")
            return
        }
        if (106 > subData.size) {
            CommonLogUtil.e("AudioTransportImp", "onReceiveEncryptData data length mismatch")
            return
        }
        // device public key: 65 bytes from offset 9, followed by 32 random bytes
        val mDevicePublicKey = CommonUtils.readByteArray(
            subData,
            9,
            65
        )
        val randomM = CommonUtils.readByteArray(
            subData,
            74,
            32
        )
        // The key and random bytes are hex-encoded before the call; on failure the method returns
        // early, so success is never signalled after a failed derivation.
        if (!generateSessionKeyAndSave(
                appPrivateKey,
                CommonUtils.bytesToHexString(randomM, randomM.size),
                CommonUtils.bytesToHexString(mDevicePublicKey, mDevicePublicKey.size),
                deviceMac
            )
        ) {
            CommonLogUtil.e("AudioTransportImp", "Generate SessionKey Fail")
            callback.onCreateEncryptProtocolFailed()
            return
        }
        callback.onCreateEncryptProtocolSuccess()
        CommonLogUtil.e("AudioTransportImp", "on Encrypt process success")
    }

    /**
     * Stores the values read by the next encryption reply; a later call replaces both for packets
     * processed afterwards.
     */
    fun setEncryptParams(appPrivateKey: String, deviceMac: String) {
        this.appPrivateKey = appPrivateKey
        this.deviceMac = deviceMac
    }

}
