/*
 * Callback that hands over a byte package plus a length; @Throws makes Java callers handle the I/O
 * and key or algorithm exceptions that implementations may raise.
 */
package com.dortevex.soundcore.spplink.service

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.spec.InvalidKeySpecException

interface OnReceiveFullPackage {
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        InvalidKeySpecException::class
    )
    fun onReceiveFullPackage(data: ByteArray, length: Int)
}
