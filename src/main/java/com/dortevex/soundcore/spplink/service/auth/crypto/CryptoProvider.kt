package com.dortevex.soundcore.spplink.service.auth.crypto

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

interface CryptoProvider {
    fun sha256(data: ByteArray): ByteArray
    fun verifyRSASignature(data: ByteArray, signature: String, publicKey: String): Boolean
}

/**
 * JVM provider. The PEM body is an X.509 SubjectPublicKeyInfo (whatever the armour says);
 * the signature is Base64 SHA256withRSA (PKCS#1 v1.5).
 */
fun getCryptoProvider(): CryptoProvider = object : CryptoProvider {
    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun verifyRSASignature(data: ByteArray, signature: String, publicKey: String): Boolean {
        val body = publicKey.replace(Regex("-----[^-]+-----"), "")
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(body)))
        return Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(data)
            verify(Base64.getDecoder().decode(signature.trim()))
        }
    }
}
