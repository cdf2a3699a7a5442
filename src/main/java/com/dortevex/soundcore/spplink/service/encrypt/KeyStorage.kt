/*
 * Persists session key strings in the "secure_keys" preferences, encrypted with AES-CTR under the
 * keystore key from KeyManager. Ciphertext and IV are stored as separate Base64 entries keyed
 * "<alias>_data" and "<alias>_iv". getSessionKey reads both and decrypts, returning null if either
 * is missing or anything throws; save errors are only logged. getFileEncryptedData reads
 * "<alias>_fileKey" and "<alias>_nonce" as stored, without decrypting, into an
 * AesCtrStreamDecrypt.
 */
package com.dortevex.soundcore.spplink.service.encrypt

import android.content.Context
import android.util.Base64
import com.dortevex.soundcore.spplink.utils.CommonLogUtil

object KeyStorage {

    private const val TAG = "KeyStorage"
    /**
     * A plain data class would compare the arrays by reference, so equals and hashCode compare
     * their contents.
     */
    data class EncryptedData(val data: ByteArray, val iv: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as EncryptedData

            if (!data.contentEquals(other.data)) return false
            if (!iv.contentEquals(other.iv)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + iv.contentHashCode()
            return result
        }
    }


    /**
     * Every session key is wrapped by this one keystore alias; the alias parameter only chooses
     * preference names.
     */
    private var ALIAS_SESSION_KEY = "alias_session_key"



    fun saveSessionKey(context: Context,alias: String,keyString: String) {
        try {
            val storedAesKey =  KeyManager.getStoredAesKey(ALIAS_SESSION_KEY);
            // The pair holds ciphertext first and IV second, matching the EncryptedData order; a
            // null element throws at !!, and the catch below handles it.
            val result = CryptoUtil.encryptAesCtr(storedAesKey, keyString.toByteArray())
            saveEncryptedData(context,alias, EncryptedData(result.first!!,result.second!!))
        }catch (e : Exception)
        {
            CommonLogUtil.e(TAG,"Failed to save key "+e.message)
        }
    }

    fun getSessionKey( context: Context,alias: String): String? {
        try {
            // If either the ciphertext or the IV entry is absent, null is returned before the
            // keystore is touched.
            val data = getEncryptedData(context,alias)?: return null
            val storedAesKey =  KeyManager.getStoredAesKey(ALIAS_SESSION_KEY);
            // Kotlin's toByteArray and String constructor both default to UTF-8, so the text
            // round-trips.
            return String(CryptoUtil.decryptAesCtr(storedAesKey,data.iv,data.data))
        }catch (e : Exception)
        {
            CommonLogUtil.e(TAG,"Failed to get key "+e.message)
            return null
        }
    }

    /**
     * Each entry is committed separately and synchronously, so a failure between them can leave
     * only the data entry written.
     */
    private fun saveEncryptedData(context: Context,alias: String, encryptedData: EncryptedData) {
        // 分离存储密文和IV
        context.getSharedPreferences("secure_keys", Context.MODE_PRIVATE).edit().putString("${alias}_data",
        Base64.encodeToString(encryptedData.data, Base64.NO_WRAP)).commit()
        context.getSharedPreferences("secure_keys", Context.MODE_PRIVATE).edit().putString("${alias}_iv",
        Base64.encodeToString(encryptedData.iv, Base64.NO_WRAP)).commit()
    }

    private fun getEncryptedData(context: Context, alias: String): EncryptedData? {
        // 从SharedPreferences读取并解码
        val prefs = context.getSharedPreferences("secure_keys", Context.MODE_PRIVATE)
        val dataBase64 = prefs.getString("${alias}_data", null) ?: return null
        val ivBase64 = prefs.getString("${alias}_iv", null) ?: return null

        // NO_WRAP output contains no line breaks, so decoding with DEFAULT reads it back
        // unchanged.
        val dataBytes = Base64.decode(dataBase64, Base64.DEFAULT)
        val ivBytes = Base64.decode(ivBase64, Base64.DEFAULT)

        return EncryptedData(dataBytes, ivBytes)
    }


    /**
     * Only the session key entries are removed; the "_fileKey" and "_nonce" entries for the alias
     * stay.
     */
    fun removeSessionKey(context: Context,alias: String) {
        val prefs = context.getSharedPreferences("secure_keys", Context.MODE_PRIVATE)
        prefs.edit().remove("${alias}_data").commit()
        prefs.edit().remove("${alias}_iv").commit()

    }

    fun getFileEncryptedData(context: Context, alias: String): AesCtrStreamDecrypt? {
        // 从SharedPreferences读取并解码
        val prefs = context.getSharedPreferences("secure_keys", Context.MODE_PRIVATE)
        val dataBase64 = prefs.getString("${alias}_fileKey", null) ?:
        run {
            CommonLogUtil.e(TAG,"getFileEncryptedData dataBase64  is null alias:$alias fileKey")
            return null
        }

        val ivBase64 = prefs.getString("${alias}_nonce", null) ?:
        run {
            CommonLogUtil.e(TAG,"getFileEncryptedData ivBase64  is null alias:$alias nonce")
            return null
        }


        val dataBytes = Base64.decode(dataBase64, Base64.DEFAULT)
        val ivBytes = Base64.decode(ivBase64, Base64.DEFAULT)

        return AesCtrStreamDecrypt(dataBytes, ivBytes)
    }



}
