package cipher

import com.dranetor.interfacesafe.safe.crypto.AES
import com.dranetor.interfacesafe.safe.crypto.CipherMode
import com.dranetor.interfacesafe.safe.crypto.CipherPadding

abstract class CipherFactory {
    companion object{
        @JvmStatic
        fun AES.createCipher(mode: CipherMode, padding: CipherPadding, key:ByteArray?) : SafeCipher{
            return SafeCipher(this, mode, padding, key)
        }
    }

}
