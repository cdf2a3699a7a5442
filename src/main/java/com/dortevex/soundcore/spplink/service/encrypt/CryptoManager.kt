/*
 * Turns an ECDH exchange with a device into a stored per-device session key, then uses that key to
 * unwrap per-file keys. It keeps one decryptor per file ID in a shared map.
 * generateSessionKeyAndSave must have stored a device's session key before initDevDecrypt can
 * unwrap a file key for it. decryptDataChunk then uses the cached decryptor, or one loaded from
 * KeyStorage.
 */
package com.dortevex.soundcore.spplink.service.encrypt

import com.dortevex.soundcore.spplink.ApplicationContextHelper
import com.dortevex.soundcore.spplink.utils.LogUtil
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import org.spongycastle.util.encoders.Hex

object CryptoManager {

    private const val FILE_KEY_HEAD = "soundcored3200"

    /**
     * Decryptors keyed by file ID and shared across threads. The map is filled by initDevDecrypt,
     * or lazily from KeyStorage in decryptDataChunk.
     */
    private val decryptMap = ConcurrentHashMap<String, AesCtrStreamDecrypt>()

    private const val TAG = "CryptoManager"


    private fun getSessionKey(deviceMac: String): String {
        var sessionKey: String
        val applicationContext = ApplicationContextHelper.application
        if (applicationContext == null){
            LogUtil.e(TAG, "applicationContext == null")
            return ""
        }
        // The storage name is the MAC with colons turned into underscores plus a suffix, so
        // "01:23" becomes "01_23_sessionKey". A missing entry yields an empty string.
        deviceMac.replace(":", "_") .let {
            sessionKey = KeyStorage.getSessionKey(applicationContext,
                it + "_sessionKey"
            )?:""
        }
        LogUtil.d(TAG, "getSessionKey sessionKey isEmpty=${sessionKey.isEmpty()}")
        return sessionKey
    }



    private fun putSessionKey(deviceMac: String, sessionKey: String) {

        LogUtil.d(TAG, "putSessionKey sessionKey isEmpty=${sessionKey.isEmpty()}")
        val applicationContext = ApplicationContextHelper.application
        if (applicationContext == null){
            LogUtil.e(TAG, "applicationContext == null")
            return
        }
        deviceMac.replace(":", "_") .let {
            KeyStorage.saveSessionKey(applicationContext, it + "_sessionKey", sessionKey)
        }
    }

    fun getTAG(): String {
        return TAG
    }

    fun decryptDataChunk(fileId: String, index: Int, dataChunk: ByteArray): ByteArray? {
        var decrypt = decryptMap[fileId]
        if (decrypt == null) {
            val applicationContext = ApplicationContextHelper.application
            if (applicationContext == null){
                LogUtil.e(TAG, "applicationContext == null")
                return null
            }
            // On a cache miss, a decryptor stored for this file ID is loaded and cached, so later
            // chunks of the same file skip storage.
            decrypt = KeyStorage.getFileEncryptedData(applicationContext, fileId)
            if (decrypt == null) {
                LogUtil.e(
                    TAG, "decryptDataChunk data is null" +
                            " fileId:$fileId, index=$index, dataChunk:${dataChunk}"
                )
                return null
            }
            decryptMap[fileId] = decrypt
        }
        return decrypt.decryptChunk(dataChunk, index)

    }



    fun generateSessionKeyAndSave(
        appPrivateKey: String,
        devSharedKey: String,
        devPublicKeyHex: String,
        deviceMac: String
    ): Boolean {
        val appSharedKey = KeyManager.computeECDHSharedKey(appPrivateKey, devPublicKeyHex)

        // Both hex strings are uppercased, so a difference in letter case alone does not fail the
        // comparison.
        val isProper = KeyManager.checkECDHSharedKey(
            appSharedKey.uppercase(), devSharedKey.uppercase()
        )

        LogUtil.d(
            TAG, "deviceMac:$deviceMac, isProper=$isProper, generateSessionKey"
        )


        // Only a matching shared key leads to derivation and storage. The return value reflects
        // the comparison alone, because putSessionKey logs a missing context rather than reporting
        // it.
        if (isProper) {
            val salt = byteArrayOf(1, 2, 3)
            val info =  byteArrayOf(1, 2, 3)

            KeyManager.deriveHKDFKey(
                Hex.decode(appSharedKey),
                salt,
                info
            ).let { hkdfKey ->
                val theSessionKey =
                    Hex.toHexString(hkdfKey)
                val sessionKey = theSessionKey
                putSessionKey(deviceMac, sessionKey)
            }
        }

        return isProper

    }

    fun initDevDecrypt(deviceMac: String,
                       fileId: String,
                       encryptFileKey: ByteArray,
                       sessionNonce: ByteArray,
                       nonce: ByteArray): Boolean {
        val decrypt = decryptMap[fileId]
        // If a decryptor already exists for the file ID, it is kept and the call returns true
        // without reading any keys.
        if (decrypt == null) {
            getSessionKey(deviceMac).let {

                // The session key must decode to 32 bytes and sessionNonce must be 16 bytes, or
                // decryptAesCtr returns null. The return false here exits initDevDecrypt itself,
                // because let is inline.
                val encryptFileKeyData = CryptoUtil.decryptAesCtr(encryptFileKey,
                    Hex.decode(it),
                        sessionNonce ) ?:run {
                    LogUtil.e(TAG, "initDevDecrypt encryptFileKey is null")
                    return false
                }
                // Unwrapped data is a 14-byte header followed by the file key, so 46 bytes leave a
                // 32-byte key.
                if (encryptFileKeyData.size < 46) {
                    LogUtil.e(TAG, "initDevDecrypt key size < 46")
                    return false
                }

                val encryptFileKeyDataHead = encryptFileKeyData.copyOfRange(0, 14)
                val headString = String(encryptFileKeyDataHead, StandardCharsets.UTF_8)
                if (headString != FILE_KEY_HEAD) {
                    LogUtil.e(TAG, "initDevDecrypt decrypt fileKey fail")
                    return false
                }
                val fileKey = encryptFileKeyData.copyOfRange(14, encryptFileKeyData.size)
                LogUtil.d(TAG, "initDevDecrypt fileId:$fileId " +
                        "nonce=${ Hex.toHexString(nonce)}")
                // putIfAbsent keeps whichever decryptor another thread stored first.
                decryptMap.putIfAbsent(fileId, AesCtrStreamDecrypt(fileKey, nonce))
            }
        }
        return true
    }
}
