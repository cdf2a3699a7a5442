package cipher

import com.dranetor.interfacesafe.safe.crypto.CipherMode
import com.dranetor.interfacesafe.safe.crypto.CipherPadding
import com.dranetor.interfacesafe.safe.crypto.decryptSafe
import com.dranetor.interfacesafe.safe.crypto.encryptSafe

class SafeCipher(private val cipher: BlockCipher, private val mode: CipherMode, private val padding: CipherPadding, private val key:ByteArray?) {

    fun decrypt(data: ByteArray):ByteArray {
        // Hands decryptSafe a fresh copy, so nothing done to the input can alter the caller's
        // array.
        return decryptSafe(mode, data.copyOfRange(0,data.size), cipher, padding, key)
    }

    fun encrypt(data: ByteArray):ByteArray {
        return encryptSafe(mode,data.copyOfRange(0,data.size), cipher,padding, key)
    }
}
