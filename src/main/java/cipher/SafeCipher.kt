/*
 * Wraps a cipher with a fixed mode, padding and optional key, and forwards each call to the mode's
 * safe encrypt or decrypt.
 */
package cipher

import korlibs.crypto.CipherMode
import korlibs.crypto.CipherPadding
import korlibs.crypto.decryptSafe
import korlibs.crypto.encryptSafe

class SafeCipher(private val cipher: korlibs.crypto.Cipher, private val mode: CipherMode, private val padding: CipherPadding, private val key:ByteArray?) {

    fun decrypt(data: ByteArray):ByteArray {
        // Passes a fresh copy of the whole input rather than the caller's array.
        return mode.decryptSafe(data.copyOfRange(0,data.size), cipher, padding, key)
    }

    fun encrypt(data: ByteArray):ByteArray {
        return mode.encryptSafe(data.copyOfRange(0,data.size), cipher,padding, key)
    }
}
