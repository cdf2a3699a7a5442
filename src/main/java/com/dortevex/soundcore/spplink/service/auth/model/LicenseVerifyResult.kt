package com.dortevex.soundcore.spplink.service.auth.model

sealed class LicenseVerifyResult {
    data class Success(val license: OfflineLicense) : LicenseVerifyResult()
    data class Failure(val errorCode: Int, val errorMessage: String) : LicenseVerifyResult()
}
