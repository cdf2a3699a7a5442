/*
 * Collects stateless key helpers: random AES keys, ECDH key pairs and shared secrets via the ECDH
 * library, HKDF-SHA256 derivation, random IVs, a fixed AES key parsed from a hex constant, and an
 * AES key kept in the Android Keystore under an alias. getStoredAesKey falls back to the fixed key
 * whenever the keystore lookup fails or yields no secret key. Each call is independent, so the
 * methods can be used in any order.
 */
package com.dortevex.soundcore.spplink.service.encrypt

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.dranetor.interfacesafe.safe.ECDH
import com.dortevex.soundcore.spplink.utils.BytesUtil
import com.dortevex.soundcore.spplink.utils.LogUtil
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object KeyManager {
    private const val TAG = "KeyManager"

    //wav file AES256 key
    private const val WAV_AES_KEY = "REPLACE_WITH_WAV_AES_KEY_HEX"

    /**
     * 生成AES密钥
     */
    fun generateAESKey(keySize: Int = KEY_SIZE): SecretKey{
        // With the default argument the key is 256 bits, from KEY_SIZE; the generator is seeded
        // with a fresh SecureRandom.
        val generator = KeyGenerator.getInstance("AES")
        generator.init(keySize, SecureRandom())
        return generator.generateKey()
    }



    /**
     * 生成 ECDH 密钥对
     */

    fun generateECDHKeyPair(): Pair<String, String> {
        return ECDH.getKeyPair()
    }

    /**
     * 计算 ECDH 共享密钥
     */
    fun computeECDHSharedKey(appPrivateKey: String, devPublicKey: String): String {
        return ECDH.getSharedKey(
            appPrivateKey,
            devPublicKey)
    }

    /**
     * 检测 ECDH 共享密钥
     */
    fun checkECDHSharedKey(appShareKey: String, devShareKey: String): Boolean {
        // contentEquals on two strings compares characters, so this is true only when both secrets
        // are identical strings.
        return appShareKey.contentEquals(devShareKey)
    }


    /** HKDF: Extract(salt, ikm) then Expand(PRK, info, L) */
    fun deriveHKDFKey(ikm: ByteArray,
                       salt: ByteArray?,
                       info: ByteArray?,
                       length: Int = 32): ByteArray {
        // The "SC" provider must be registered, or getInstance throws before any derivation.
        val mac = Mac.getInstance("HmacSHA256", "SC")
        // RFC5869 允许 salt 为空，若为空则用全 0x00 作为 salt
        val saltBytes = salt ?: ByteArray(32) { 0x00 }
        val saltKey = SecretKeySpec(saltBytes, "HmacSHA256")
        mac.init(saltKey)
        // The pseudorandom key from the extract step is always 32 bytes and keys every expand
        // round.
        val prk = mac.doFinal(ikm)            // Extract step
        // 2) Expand step
        val prkKey = SecretKeySpec(prk, "HmacSHA256")
        mac.init(prkKey)
        val okm = ByteArray(length)
        var t = byteArrayOf()
        var offset = 0
        var i = 1
        // Each round computes T(i) = HMAC(PRK, T(i-1) || info || i), with T(0) empty. For length
        // 50, round 1 copies 32 bytes and round 2 copies the first 18.
        while (offset < length) {
            mac.reset()
            mac.update(t)
            if (info != null) mac.update(info)
            mac.update(i.toByte())
            t = mac.doFinal()
            val toCopy = minOf(t.size, length - offset)
            System.arraycopy(t, 0, okm, offset, toCopy)
            offset += toCopy
            i++
        }
        return okm
    }


    /**
     * The default of 16 bytes matches the AES block size used by CTR-mode IVs.
     */
    fun generateIV(ivLength:Int = 16):ByteArray
    {
        val iv = ByteArray(ivLength)
        val random = SecureRandom()
        random.nextBytes(iv)
        return iv
    }

    fun createSecretKey(): SecretKey =   SecretKeySpec(BytesUtil.hexStringToByteArray(WAV_AES_KEY),  "AES")

    private const val KEY_SIZE = 256

    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"

    /**
     * An existing alias returns its stored secret key, or the fixed key if the entry is absent or
     * not a secret key. A missing alias generates and stores a new key. Any exception yields the
     * fixed key.
     */
    fun getStoredAesKey(alias: String): SecretKey {
        return try {
            // AndroidKeyStore must be loaded with a null parameter before queries.
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
            if (keyStore.containsAlias(alias)) {
                keyStore.getEntry(alias, null)?.let { entry ->
                    return (entry as? KeyStore.SecretKeyEntry)?.secretKey ?: createSecretKey()
                } ?: return createSecretKey()
            } else {

                return generateAndStoreAesKeyApi23(alias)

            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "getStoredAesKey fail: ${e.message}")
            return  createSecretKey()
        }
    }

    /**
     * Any entry under the alias is deleted first, so the returned key always replaces what was
     * stored.
     */
    private fun generateAndStoreAesKeyApi23(alias: String): SecretKey {
        LogUtil.d(TAG, "Request new key for API 23+, alias=$alias")
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias)
        }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,    KEYSTORE_PROVIDER).apply {
            init(

                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .apply {
                        // The key can only be used with CTR mode and no padding; other cipher
                        // transformations are refused by the keystore.
                        setBlockModes(KeyProperties.BLOCK_MODE_CTR)
                        setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        setKeySize(KEY_SIZE)
                        // The key is usable without user authentication, and enrolling biometrics
                        // does not invalidate it.
                        setUserAuthenticationRequired(false)
                        setInvalidatedByBiometricEnrollment(false)
                    }.build())
        }
        return keyGenerator.generateKey()
    }




}
