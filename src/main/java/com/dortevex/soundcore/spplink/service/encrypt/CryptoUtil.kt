/*
 * Wraps AES-GCM and AES-CTR encryption and decryption over the JCA Cipher, taking keys either as
 * raw bytes or as SecretKey. It also has CTR overloads backed by korlibs that check lengths first,
 * and a random IV generator. Overloads without an IV let the cipher choose one and return it
 * paired with the ciphertext. GCM decryption maps every failure to null, while most other methods
 * let exceptions propagate.
 */
package com.dortevex.soundcore.spplink.service.encrypt

import korlibs.crypto.AES
import korlibs.crypto.CipherPadding
import korlibs.crypto.SecureRandom
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtil {
    private const val ALGORITHM = "AES"
    private const val AES_GCM_ALGORITHM = "AES/GCM/NoPadding"
    private const val AES_CTR_ALGORITHM = "AES/CTR/NoPadding"
    private const val GCM_TAG_LENGTH = 128
    private const val TAG = "D3200CryptoUtil"

 /**
  * The cipher picks the IV here. The pair is ciphertext then IV, and the IV must be kept to
  * decrypt later.
  */
 fun encryptAesGcm(key: ByteArray,
                   data: ByteArray): Pair<ByteArray, ByteArray> {
        val secretKey = SecretKeySpec(key, ALGORITHM)
        val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val iv = cipher.iv
        val encryptedData = cipher.doFinal(data)
        return encryptedData to iv
    }

    /**
     * Uses korlibs AES rather than the JCA. A wrong key or IV length is logged and returns null.
     * Output has the input's length, since CTR needs no padding.
     */
    fun encryptAesCtr(dataChunk: ByteArray,
                      key: ByteArray,
                      iv: ByteArray) : ByteArray? {
        if (key.size != 32) {
            CommonLogUtil.e(TAG, "AES-256 requires 32-byte key")
            return null
        }
        if (iv.size != 16) {
            CommonLogUtil.e(TAG, "CTR mode requires 16-byte nonce")
            return null
        }
        return AES.encryptAesCtr(dataChunk, key, iv, CipherPadding.NoPadding)
    }

    fun encryptAesGcm(key: SecretKey,
                      data: ByteArray): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key)

        val iv = cipher.iv
        val encryptedData = cipher.doFinal(data)
        return encryptedData to iv
    }

    fun encryptAesGcm(key: ByteArray,
                      iv: ByteArray, byteArray: ByteArray) : ByteArray {
        val secretKey = SecretKeySpec(key, ALGORITHM)
        val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        // doFinal appends the 128-bit tag, so the result is 16 bytes longer than the input.
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)
        return cipher.doFinal(byteArray)
    }

 /**
  * Expects the tag at the end of data. A wrong key, IV or tag makes doFinal throw, which becomes
  * null here, whereas the encrypt methods let exceptions through.
  */
 fun decryptAesGcm(key: SecretKey,
                   iv: ByteArray,
                   data: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec)
            return cipher.doFinal(data)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * No IV is passed in, so this returns the ciphertext with whatever IV the cipher reports after
     * init.
     */
    fun encryptAesCtr(key: SecretKey,
                      data: ByteArray): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance(AES_CTR_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key)

        val iv = cipher.iv
        val encryptedData = cipher.doFinal(data)
        return encryptedData to iv
    }



    /**
     * Unlike the byte-array CTR overloads, this does no length checks and throws on bad
     * parameters.
     */
    fun decryptAesCtr(key: SecretKey, iv: ByteArray, byteArray: ByteArray) : ByteArray {
        val cipher = Cipher.getInstance(AES_CTR_ALGORITHM)
        val ctrSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, key, ctrSpec)
        return cipher.doFinal(byteArray)
    }

    fun encryptAesCtr(key: SecretKey, iv: ByteArray, byteArray: ByteArray) : ByteArray {
        val cipher = Cipher.getInstance(AES_CTR_ALGORITHM)
        val ctrSpec = IvParameterSpec(iv)

        cipher.init(Cipher.ENCRYPT_MODE, key, ctrSpec)
        return cipher.doFinal(byteArray)
    }

    /**
     * The default of 12 bytes suits the GCM overloads. The korlibs CTR methods reject any IV that
     * is not 16 bytes.
     */
    fun generateSecureIv(ivLength: Int = 12): ByteArray {
        val iv = ByteArray(ivLength)
        SecureRandom.nextBytes(iv)
        return iv
    }

    fun decryptAesCtr(dataChunk: ByteArray,
                      key: ByteArray,
                      iv: ByteArray) : ByteArray? {
        if (key.size != 32) {
            CommonLogUtil.e(TAG, "AES-256 requires 32-byte key")
            return null
        }
        if (iv.size != 16) {
            CommonLogUtil.e(TAG, "CTR mode requires 16-byte nonce")
            return null
        }
        return AES.decryptAesCtr(dataChunk, key, iv,
            CipherPadding.NoPadding)
    }

    /**
     * Same as the SecretKey overload except the raw key is wrapped first, so a key length AES
     * rejects also ends in null.
     */
    fun decryptAesGcm(key: ByteArray,
                      iv: ByteArray, byteArray: ByteArray) : ByteArray? {
        return try {
            val secretKey = SecretKeySpec(key, ALGORITHM)
            val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
            return cipher.doFinal(byteArray)
        } catch (e: Exception) {
            null
        }
    }


}
