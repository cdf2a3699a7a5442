/*
 * Checks the crypto building blocks against javax.crypto as reference. It covers SafeCipher from
 * CipherFactory in CTR and CBC, P-256 ECDH both between two library key pairs and with a JCE peer
 * through KeyManager, and the ByteKtx byte-order and hex helpers. It also covers the link steps:
 * KeyManager's HKDF, CryptoUtil's AES-CTR file-key block and AesCtrStreamDecrypt's chunks. Inputs
 * come from seq, so every run uses the same bytes.
 */
package com.dortevex.soundcore.spplink.service.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cipher.CipherFactory;
import cipher.SafeCipher;
import com.dranetor.interfacesafe.safe.ByteKtxKt;
import com.dranetor.interfacesafe.safe.ECDH;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import korlibs.crypto.AES;
import korlibs.crypto.CipherMode;
import korlibs.crypto.CipherPadding;
import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cipher library, ECDH and ByteKtx, and the link crypto (HKDF, AES-CTR chunks) checked against javax.crypto. */
@RunWith(RobolectricTestRunner.class)
public class SdkCryptoTest {
    /**
     * Byte i is start + 7i, cut to a byte; seq(3, 1) gives 1, 8, 15.
     */
    private static byte[] seq(int n, int start) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (start + i * 7);
        return b;
    }

    /**
     * Reference cipher run: AES with the given transformation, key and IV, in one doFinal.
     */
    private static byte[] jce(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** SafeCipher from AES.createCipher matches JCE in CTR and CBC and round-trips without touching its input. */
    @Test public void safeCipherCtrAndCbcMatchJce() throws Exception {
        // A 32-byte key makes AES-256; 45 bytes is not a whole number of 16-byte blocks, which
        // tests CTR's partial last block and CBC padding.
        byte[] key = seq(32, 1), iv = seq(16, 3), plain = seq(45, 9), copy = plain.clone();
        SafeCipher ctr = CipherFactory.createCipher(new AES(key), CipherMode.Companion.getCTR(),
                CipherPadding.Companion.getNoPadding(), iv);
        byte[] enc = ctr.encrypt(plain);
        assertArrayEquals(jce("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, key, iv, plain), enc);
        assertArrayEquals(plain, ctr.decrypt(enc));
        // The clone shows encrypt and decrypt left the caller's array unchanged.
        assertArrayEquals(copy, plain);

        SafeCipher cbc = CipherFactory.createCipher(new AES(key), CipherMode.Companion.getCBC(),
                CipherPadding.Companion.getPKCS7Padding(), iv);
        enc = cbc.encrypt(plain);
        // 45 bytes pads to 48, three pad bytes; JCE's PKCS5Padding pads the same way for AES.
        assertEquals(48, enc.length);
        assertArrayEquals(jce("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, plain), enc);
        assertArrayEquals(plain, cbc.decrypt(enc));
    }

    /** Both sides of ECDH agree, also with a plain JCE peer (what the device does), and the handshake check accepts it. */
    @Test public void ecdhSidesAgreeWithJcePeer() throws Exception {
        // As the calls below use them, getFirst is the private key and getSecond the public key,
        // both hex.
        Pair<String, String> app = ECDH.INSTANCE.getKeyPair();
        Pair<String, String> other = ECDH.INSTANCE.getKeyPair();
        String appSide = ECDH.INSTANCE.getSharedKey(app.getFirst(), other.getSecond());
        // 64 hex characters is the 32-byte shared secret.
        assertEquals(64, appSide.length());
        assertEquals(appSide, ECDH.INSTANCE.getSharedKey(other.getFirst(), app.getSecond()));

        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair dev = gen.generateKeyPair();
        ECPublicKey devPub = (ECPublicKey) dev.getPublic();
        // Uncompressed point form: 04, then X and Y as 32 bytes each.
        String devPubHex = "04" + hex32(devPub.getW().getAffineX()) + hex32(devPub.getW().getAffineY());
        String appPubHex = app.getSecond();
        // 130 characters is "04" plus 64 hex digits each for X and Y.
        assertEquals(130, appPubHex.length());
        ECPoint w = new ECPoint(new BigInteger(appPubHex.substring(2, 66), 16), new BigInteger(appPubHex.substring(66), 16));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(dev.getPrivate());
        // The app's point is rebuilt with the device key's secp256r1 parameters, so it must lie on
        // that curve.
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, devPub.getParams())), true);
        // JCE ECDH returns the shared point's X coordinate, 32 bytes.
        String devShared = ByteKtxKt.toHexString(ka.generateSecret());
        String appShared = KeyManager.INSTANCE.computeECDHSharedKey(app.getFirst(), devPubHex);
        assertEquals(devShared, appShared);
    }

    private static String hex32(BigInteger v) {
        // BigInteger drops leading zero bytes; padding to 64 digits keeps each coordinate at 32
        // bytes.
        return String.format("%064x", v);
    }

    /** ByteKtx byte order and hex conversions. */
    @Test public void byteKtxConversions() {
        byte[] be = {0x12, 0x34, 0x56, (byte) 0x78};
        assertEquals(0x12345678, ByteKtxKt.bytesToInt(be));
        assertEquals(0x78563412, ByteKtxKt.bytesToIntLittleEndianCoding(be));
        // Input that is not four bytes gives 0 rather than a partial value.
        assertEquals(0, ByteKtxKt.bytesToInt(new byte[] {1, 2}));
        assertArrayEquals(be, ByteKtxKt.toByteArray(0x12345678));
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, ByteKtxKt.intToBytesLittleEndianCoding(0x12345678));
        // FF FF is read as a signed short, so -1.
        assertEquals((short) -1, ByteKtxKt.bytesToShortLittleEndianCoding(new byte[] {(byte) 0xFF, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x02, 0x01}, ByteKtxKt.shortToBytesLittleEndianCoding((short) 0x0102));
        assertEquals("09ff0a", ByteKtxKt.toHexString(new byte[] {9, (byte) 0xFF, 10}));
        // Output hex is lower case; input may mix cases.
        assertArrayEquals(new byte[] {9, (byte) 0xFF, 10}, ByteKtxKt.hexToByteArray("09FF0a"));
    }

    /** Session key: KeyManager's HKDF equals RFC 5869 computed with javax Mac (salt = info = 01 02 03, 32 bytes). */
    @Test public void hkdfMatchesJavaxHmac() throws Exception {
        KeyManager.INSTANCE.generateECDHKeyPair(); // as D3200Device.init does first: registers the "SC" provider HKDF uses
        // Salt is also passed as the HKDF info below.
        byte[] ikm = seq(32, 5), salt = {1, 2, 3};
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Extract step: PRK = HMAC-SHA256(salt, ikm).
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        // Expand step for the first block: T(1) = HMAC(PRK, info || 01); 32 bytes fits in one
        // SHA-256 output, so one block is enough.
        mac.update(salt);
        mac.update((byte) 1);
        assertArrayEquals(mac.doFinal(), KeyManager.INSTANCE.deriveHKDFKey(ikm, salt, salt, 32));
    }

    /** File key block (session key, session nonce) and audio chunks (nonce[0..11] | BE32(seq*10)) decrypt as JCE encrypts them. */
    @Test public void fileKeyAndChunksDecryptLikeJceCtr() throws Exception {
        byte[] sessionKey = seq(32, 11), sessionNonce = seq(16, 2), fileKey = seq(32, 40), nonce = seq(16, 90);
        // Key block: a 14-byte ASCII prefix followed by the 32-byte file key.
        byte[] block = new byte[46];
        System.arraycopy("soundcored3200".getBytes(StandardCharsets.US_ASCII), 0, block, 0, 14);
        System.arraycopy(fileKey, 0, block, 14, 32);
        byte[] sealed = jce("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, sessionKey, sessionNonce, block);
        assertArrayEquals(block, CryptoUtil.INSTANCE.decryptAesCtr(sealed, sessionKey, sessionNonce));

        AesCtrStreamDecrypt stream = new AesCtrStreamDecrypt(fileKey, nonce);
        byte[] audio = seq(160, 33);
        // Sequence numbers out of order show each chunk decrypts alone at its own counter; 160
        // bytes is 10 AES blocks, so chunk s starts at block s*10.
        for (int s : new int[] {7, 0, 300}) {
            byte[] counter = Arrays.copyOf(nonce, 16);
            int block0 = s * 10;
            // The last four nonce bytes are replaced by the block index big-endian; for s = 300
            // that is 3000, so 00 00 0B B8.
            counter[12] = (byte) (block0 >> 24); counter[13] = (byte) (block0 >> 16);
            counter[14] = (byte) (block0 >> 8); counter[15] = (byte) block0;
            byte[] chunk = jce("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, fileKey, counter, audio);
            assertArrayEquals("seq " + s, audio, stream.decryptChunk(chunk, s));
        }
    }
}
