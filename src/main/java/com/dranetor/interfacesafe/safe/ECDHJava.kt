package com.dranetor.interfacesafe.safe

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey
import org.spongycastle.jce.ECNamedCurveTable
import org.spongycastle.jce.interfaces.ECPrivateKey
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.jce.spec.ECPrivateKeySpec
import org.spongycastle.jce.spec.ECPublicKeySpec
import org.spongycastle.util.encoders.Hex

object ECDHJava {


    const val PROVIDER = "SC" // Spongy Castle
    const val ALGORITHM = "ECDH" // Elliptic Curve Diffie Hellman
    const val P_256 = "P-256" // NIST P-256 also known as secp256r1

    var iv: ByteArray?

    init {
        // Add Spongy Castle Security Provider
        if (Security.getProvider(PROVIDER) == null)
            Security.addProvider(BouncyCastleProvider())

        // This runs once, on the first access to the object, and gives 16 bytes for the process
        // lifetime.
        iv = SecureRandom().generateSeed(16)

    }

    /**
     * 从 begin 开始截取 count 个字节。
     */
    fun subBytes(src: ByteArray, begin: Int, count: Int): ByteArray {
        val bs = ByteArray(count)
        // src must hold begin + count bytes or an IndexOutOfBoundsException is thrown. A count of
        // 0 returns an empty array.
        for (i in begin until begin + count) bs[i - begin] = src[i]
        return bs
    }

    /**
     * 将每个字符的编码依次转换为十六进制并拼接（不补零）。
     */
    fun stringToHex(s: String): String {
        var str = ""
        var bit: String
        for (i in s.indices) {
            // For example "A" gives "41" but "\n" gives "a", so the output can't be split back per
            // character.
            bit = Integer.toHexString(s[i].code)
            str += bit
        }
        return str
    }


    /**
     * 生成公钥和私钥。
     */
    fun generateKeyPair(): KeyPair {
        val ecParameters = ECNamedCurveTable.getParameterSpec(P_256)
        val keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM, PROVIDER)
        keyPairGenerator.initialize(ecParameters)
        return keyPairGenerator.generateKeyPair()
    }

    /**
     * 生成共同私钥。 使用 AES 算法。
     *
     * @param privateKey    App | Client 的私钥。
     * @param publicKey     服务器 | 另一位客户端的公钥。
     * @return              共用的私钥。
     */
    fun generateSharedSecret(privateKey: PrivateKey?, publicKey: PublicKey?): SecretKey {
        val keyAgreement = KeyAgreement.getInstance(ALGORITHM, PROVIDER)
        // init must come before doPhase. A two-party agreement has one phase, hence lastPhase =
        // true.
        keyAgreement.init(privateKey)
        keyAgreement.doPhase(publicKey, true)

        return keyAgreement.generateSecret("AES")
    }

    /**
     * 将私钥转换为十六进制字符串。
     *
     * @param privateKey    有效的 PrivateKey（使用 P-256 的椭圆曲线密钥）。
     * @return              PrivateKey 的十六进制字符串值。
     */
    fun convertPrivateKeyToHex(privateKey: PrivateKey) =
        convertBytesToHex((privateKey as ECPrivateKey).d.toByteArray())




    /**
     * 将十六进制字符串转换为公钥
     * @param keyHex 公钥的十六进制字符串
     * @return 公钥
     */
    fun convertBytesToPublicKey(keyHex: String?): PublicKey {
        val keyFactory = KeyFactory.getInstance(ALGORITHM, PROVIDER)
        val ecParameterSpec = ECNamedCurveTable.getParameterSpec(P_256)
        // This accepts compressed (02/03) or uncompressed (04) encodings. A point not on P-256
        // throws IllegalArgumentException.
        val point = ecParameterSpec.curve.decodePoint(ECDHJava.hexStringToByteArray(keyHex))
        val keySpec = ECPublicKeySpec(point, ecParameterSpec)
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * 将十六进制字符串转换为私钥
     * @param keyHex 私钥的十六进制字符串
     * @return 私钥
     */
    fun convertBytesToPrivateKey(keyHex: String?): PrivateKey {
        val keyFactory = KeyFactory.getInstance(ALGORITHM, PROVIDER)
        val ecParameterSpec = ECNamedCurveTable.getParameterSpec(P_256)
        // The hex is parsed as a positive number, so a leading 00 sign byte or missing leading
        // zeros still give the same d.
        val d = BigInteger(keyHex, 16)
        val keySpec = ECPrivateKeySpec(d, ecParameterSpec)

        return keyFactory.generatePrivate(keySpec)
    }

    /**
     * BigInteger.toByteArray is minimal two's complement, so the result may be 33 bytes with a
     * leading 0x00, or fewer than 32.
     */
    fun convertPrivateKeyToBytes(privateKey: PrivateKey): ByteArray = (privateKey as ECPrivateKey).d.toByteArray()

    /**
     * 将公钥转换为十六进制字符串。
     *
     * @param publicKey     有效的 PublicKey（使用 P-256 的椭圆曲线密钥）。
     * @return              PublicKey 的十六进制字符串值。
     */
    fun convertPublicKeyToHex(publicKey: PublicKey) =
        convertBytesToHex((publicKey as BCECPublicKey).q.getEncoded(false))

    /**
     * 返回字节数组的十六进制字符串表示形式。
     *
     * @param bytes         将转换为十六进制的字节数组。
     * @return              字节数组的十六进制字符串值。
     */
    fun convertBytesToHex(bytes: ByteArray?): String = Hex.toHexString(bytes)

    /**
     * 将十六进制字符串转换为字节数组。
     *
     * @param inHex         将转换为字节的十六进制字符串。
     * @return              字节表示
     */
    fun hexStringToByteArray(inHex: String?): ByteArray = Hex.decode(inHex)
}
