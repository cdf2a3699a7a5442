/*
 * Decides whether an offline license is genuine by rebuilding the exact JSON text that was signed
 * and checking an RSA signature over its bytes with the public key given at construction. It
 * returns a LicenseVerifyResult instead of throwing: Success carries the same license object,
 * while Failure carries 1001 for a mismatched signature or 1999 for any exception.
 */
package com.dortevex.soundcore.spplink.service.auth

import com.dortevex.soundcore.spplink.service.auth.crypto.CryptoProvider
import com.dortevex.soundcore.spplink.service.auth.crypto.getCryptoProvider
import com.dortevex.soundcore.spplink.service.auth.model.LicenseVerifyResult
import com.dortevex.soundcore.spplink.service.auth.model.OfflineLicense
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import kotlinx.serialization.json.put

/**
 * License verifier.
 *
 */

class OfflineLicenseVerifier(
    private val rsaPublicKey: String
) {

    /**
     * Obtained once when the verifier is constructed and reused for every verify call.
     */
    private val cryptoProvider: CryptoProvider =
        getCryptoProvider()

    /**
     * Verify the License signature.
     */
    fun verify(offlineLicense: OfflineLicense, licenseSignature: String): LicenseVerifyResult {
        CommonLogUtil.i(TAG, "Start verifying offline License")
        CommonLogUtil.d(TAG, "App ID: ${offlineLicense.appId}, User ID: ${offlineLicense.userId}")

        return try {
            // JSON string the signature is checked against:
            // {"app_id":"xxx","user_id":"xxx","device_id":"xxx","license_expire_time":12345}
            val licenseJson = kotlinx.serialization.json.buildJsonObject {
                // buildJsonObject keeps insertion order and toString writes compact JSON without
                // spaces, so a signature only matches if it was made over these four keys in
                // exactly this order and format; reordering these calls makes every existing
                // signature fail.
                put("app_id", offlineLicense.appId)
                put("user_id", offlineLicense.userId)
                put("device_id", offlineLicense.deviceId)
                put("license_expire_time", offlineLicense.licenseExpireTime)
            }.toString()

            CommonLogUtil.d(TAG, "License JSON: $licenseJson")

            // Verify signature
            val licenseBytes = licenseJson.encodeToByteArray()

            // The digest exists only for this log line; verifyRSASignature receives the raw bytes.
            CommonLogUtil.d(TAG, "Computed hash value: ${bytesToHex(cryptoProvider.sha256(licenseBytes))}")

            val signatureValid = cryptoProvider.verifyRSASignature(
                licenseBytes,
                licenseSignature,
                rsaPublicKey
            )

            if (!signatureValid) {
                CommonLogUtil.e(TAG, "Signature verification failed")
                return LicenseVerifyResult.Failure(
                    errorCode = 1001,
                    errorMessage = "License signature verification failed"
                )
            }

            CommonLogUtil.i(TAG, "Signature verification successful")

            // Verification successful, return success result
            // Note: Expiration check is done in OfflineLicenseManager.verifyLicense(), not here
            LicenseVerifyResult.Success(offlineLicense)

        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "License verification exception: ${e.message}")

            // Any exception from building the JSON or from the crypto provider ends here as 1999
            // with its message.
            LicenseVerifyResult.Failure(
                errorCode = 1999,
                errorMessage = "Error occurred during verification: ${e.message}"
            )
        }
    }

    /**
     * Convert byte array to hex string (lowercase).
     */
    private fun bytesToHex(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, and %02x prints a Byte as unsigned, so -1
        // becomes ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "OfflineLicenseVerifier"
    }
}
