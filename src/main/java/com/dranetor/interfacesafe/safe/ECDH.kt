package com.dranetor.interfacesafe.safe

object ECDH {

    /**
     * 生成加密私钥和公钥
     *
     * @return First private key, second public key
     * 第一个私钥 第二个公钥
     */
    fun getKeyPair(): Pair<String, String> {
        // The public key is an uncompressed point (0x04, X, Y), so it has 130 hex chars for P-256.
        val keyPair = ECDHJava.generateKeyPair()
        return ECDHJava.convertPrivateKeyToHex(keyPair.private) to ECDHJava.convertPublicKeyToHex(keyPair.public)
    }

    /**
     * 生成共同私钥
     *
     * @param appPrivateKey             App或客户端的私钥
     * @param serverPublicKey           服务器或另一位客户端的公钥
     * @return  返回共同私钥
     */
    fun getSharedKey(appPrivateKey: String, serverPublicKey: String): String {
        val secretKey = ECDHJava.generateSharedSecret(
            ECDHJava.convertBytesToPrivateKey(appPrivateKey),
            ECDHJava.convertBytesToPublicKey(serverPublicKey)
        )
        // Both sides get the same hex only when each passes its own private key and the other's
        // public key.
        return secretKey.encoded.toHexString()
    }
}
