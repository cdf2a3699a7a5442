package com.dortevex.soundcore.spplink.service.auth

fun interface OnAuthResultListener {
    fun onAuthResult(result: AuthResult)
}
