/*
 * Checks signed offline licenses without network access and reports each outcome through an
 * OnAuthResultListener callback rather than a return value. initialize must run first to build the
 * OfflineLicenseVerifier from a public key, and until then, or after release, verifyLicense
 * reports error 9999. verifyLicenseFromFullJson turns raw JSON into an OfflineLicense and hands it
 * to verifyLicense, which asks the verifier about the signature and then judges expiry itself. The
 * singleton keeps two pieces of state, the verifier and the last license whose signature passed;
 * the getters read them, and clearLicense and release reset them.
 */
package com.dortevex.soundcore.spplink.service.auth

import com.dortevex.soundcore.spplink.service.auth.model.LicenseVerifyResult
import com.dortevex.soundcore.spplink.service.auth.model.OfflineLicense
import com.dortevex.soundcore.spplink.service.auth.utils.currentTimeMillis
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * 离线 License 管理器
 *
 * Handles offline verification of signed License data, does not depend on network.
 * Uses the supplied public key for signature verification.
 *
 */
object OfflineLicenseManager {

    private const val TAG = "OfflineLicenseManager"

    // Verifier instance
    private var verifier: OfflineLicenseVerifier? = null

    // JSON parser
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    // Current verified License information
    private var currentLicense: OfflineLicense? = null

    /**
     * Initialize offline License manager with the given License public key.
     *
     */
    fun initialize(licensePublicKey: String) {
        CommonLogUtil.d(TAG, "Initialize offline License manager (using license_public_key)")

        // Replaces any earlier verifier but leaves currentLicense as it is, so a license cached
        // under the previous key stays until clearLicense or release.
        verifier = OfflineLicenseVerifier(licensePublicKey)
    }

    /**
     * Verify License.
     *
     */
    fun verifyLicense(
        offlineLicense: OfflineLicense,
        license_signature: String,
        listener: OnAuthResultListener
    ) {

        // Reads the mutable property once into a local so the null check and the later verify call
        // see the same instance and the smart cast is allowed.
        val currentVerifier = verifier

        if (currentVerifier == null) {
            CommonLogUtil.e(
                TAG,
                "Verifier not initialized, please call initialize() method first"
            )
            val error = AuthError(
                code = 9999,
                message = "Verifier not initialized"
            )
            listener.onAuthResult(
                AuthResult(
                    success = false, licenseValid = false,
                    isOnline = false,
                    licenseExpireTime = 0,
                    tokenExpired = false,
                    error = error
                )
            )
            return
        }

        CommonLogUtil.d(TAG, "Start verifying License - appId: ${offlineLicense.appId}, userId: ${offlineLicense.userId}")

        // Verify signature
        val verifyResult = currentVerifier.verify(offlineLicense, license_signature)

        // Success means only that the signature matched, and the license is cached even if it then
        // turns out to be expired. Expiry is a strict greater-than on epoch seconds: with
        // licenseExpireTime 1000, a clock of 1000999 ms truncates to 1000 and the license is still
        // valid, while 1001000 ms gives 1001 and it is expired.
        when (verifyResult) {
            is LicenseVerifyResult.Success -> {
                // Store the currently verified License
                currentLicense = offlineLicense

                // Get current wall-clock time in epoch seconds, the unit of license_expire_time
                val currentTimeSeconds = currentTimeMillis() / 1000

                // Check if expired (compare expire time with current time)
                val is_expired = currentTimeSeconds > offlineLicense.licenseExpireTime

                // An expired license yields success false, error 8003 and tokenExpired true, yet
                // still reports its real licenseExpireTime, while every failure path reports 0.
                CommonLogUtil.i(TAG, "License verification successful")
                CommonLogUtil.d(TAG, "  License expire time: ${offlineLicense.licenseExpireTime}")
                CommonLogUtil.i(TAG, "  Current time: $currentTimeSeconds")
                CommonLogUtil.i(TAG, "  Is expired: $is_expired")

                // Return complete authentication result (based on current time)
                listener.onAuthResult(
                    AuthResult(
                        success = !is_expired, licenseValid = !is_expired,  // Valid only if not expired
                        isOnline = false,
                        licenseExpireTime = offlineLicense.licenseExpireTime,
                        tokenExpired = is_expired,
                        error = if (is_expired) AuthError(8003, "License expired") else null
                    )
                )
            }
            is LicenseVerifyResult.Failure -> {
                // The verifier's error code and message pass through unchanged, and tokenExpired
                // is true only when that code is 1002.
                CommonLogUtil.e(
                    TAG,
                    "License verification failed - code: ${verifyResult.errorCode}, message: ${verifyResult.errorMessage}"
                )

                val error = AuthError(
                    code = verifyResult.errorCode,
                    message = verifyResult.errorMessage
                )

                listener.onAuthResult(
                    AuthResult(
                        success = false, licenseValid = false,
                        isOnline = false,
                        licenseExpireTime = 0,
                        tokenExpired = verifyResult.errorCode == 1002,  // License expired
                        error = error
                    )
                )
            }
        }
    }

    /**
     * Verify License directly from complete JSON string.
     *
     */
    fun verifyLicenseFromFullJson(
        fullLicenseJson: String,
        license_signature: String,
        listener: OnAuthResultListener
    ) {
        CommonLogUtil.i(TAG, "========== verifyLicenseFromFullJson ==========")
        CommonLogUtil.d(TAG, "fullLicenseJson: $fullLicenseJson")

        // Any parse problem lands in the catch: text that isn't JSON, a top-level value that isn't
        // an object, a missing field, or a license_expire_time that isn't an integer. A JSON null
        // in a string field passes the ?: check, because JsonNull is a primitive whose content is
        // the text null.
        try {
            // Parse the complete License JSON
            val jsonObj = Json.parseToJsonElement(fullLicenseJson).jsonObject
            // Only these four fields are copied out, so extra keys, key order and spacing in the
            // input don't matter; the verifier rebuilds its own string from these values.
            val offlineLicense = OfflineLicense(
                appId = jsonObj["app_id"]?.jsonPrimitive?.content
                    ?: throw IllegalArgumentException("Missing field: app_id"),
                userId = jsonObj["user_id"]?.jsonPrimitive?.content
                    ?: throw IllegalArgumentException("Missing field: user_id"),
                deviceId = jsonObj["device_id"]?.jsonPrimitive?.content
                    ?: throw IllegalArgumentException("Missing field: device_id"),
                licenseExpireTime = jsonObj["license_expire_time"]?.jsonPrimitive?.long
                    ?: throw IllegalArgumentException("Missing field: license_expire_time")
            )

            CommonLogUtil.i(TAG, "JSON parsing successful")

            // Continue verification
            verifyLicense(offlineLicense, license_signature, listener)

        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to parse complete License JSON: ${e.message}")
            // Because the verifyLicense call sits inside the try, an exception thrown from it,
            // including one thrown by the listener, is also reported here as 8001.
            val error = AuthError(
                code = 8001,
                message = "License JSON format error: ${e.message}"
            )
            listener.onAuthResult(
                AuthResult(
                    success = false, licenseValid = false,
                    isOnline = false,
                    licenseExpireTime = 0,
                    tokenExpired = false,
                    error = error
                )
            )
        }
    }

    /**
     * Get currently verified License information.
     */
    fun getCurrentLicense(): OfflineLicense? {
        return currentLicense
    }

    /**
     * Check if current License is valid.
     */
    fun isCurrentLicenseValid(): Boolean {
        // It doesn't compare licenseExpireTime with the clock, so an expired license whose
        // signature passed still counts.
        return currentLicense != null && verifier != null
    }

    /**
     * Get remaining validity period of current License.
     * @return 0 if there is no License or verifier, otherwise a fixed placeholder value
     */
    fun getRemainingTime(): Long {
        if (currentLicense == null) return 0

        if (verifier == null) return 0

        return 111111111L
    }

    /**
     * Clear currently cached License information.
     */
    fun clearLicense() {
        CommonLogUtil.i(TAG, "Clear current License")
        // The verifier stays in place, so verifyLicense keeps working without another initialize.
        currentLicense = null
    }

    /**
     * Release resources.
     */
    fun release() {
        CommonLogUtil.i(TAG, "Release offline License manager resources")
        // After this, verifyLicense reports 9999 until initialize is called again.
        verifier = null
        currentLicense = null
    }
}
