/*
 * Reports whether the encrypted session setup succeeded or failed.
 */
package com.dortevex.soundcore.spplink.service.encrypt

interface OnEncryptCallback {
    fun onCreateEncryptProtocolSuccess()
    fun onCreateEncryptProtocolFailed()
}
