/*
 * Offers an AES extension that bundles the receiver with a mode, padding and optional key into a
 * SafeCipher.
 */
package cipher

import korlibs.crypto.AES
import korlibs.crypto.CipherMode
import korlibs.crypto.CipherPadding

abstract class CipherFactory {
    companion object{
        @JvmStatic
        fun AES.createCipher(mode: CipherMode, padding: CipherPadding, key:ByteArray?) : SafeCipher{
            return SafeCipher(this, mode, padding, key)
        }
    }

}
