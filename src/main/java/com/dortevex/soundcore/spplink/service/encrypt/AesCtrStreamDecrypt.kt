/*
 * Decrypts AES-CTR encrypted chunks with a fixed file key and nonce, where each chunk is decrypted
 * on its own given its index. decryptChunk takes a per-thread SICBlockCipher and a per-thread
 * counter array. buildCounter writes the chunk's starting block number into the counter, then
 * decryptChunk re-initialises the cipher with the key and that counter and runs the data through
 * it. Because the cipher is reset on every call, chunks may arrive in any order and from several
 * threads.
 */
package com.dortevex.soundcore.spplink.service.encrypt

import com.dortevex.soundcore.spplink.utils.LogUtil
import org.spongycastle.crypto.engines.AESEngine
import org.spongycastle.crypto.modes.SICBlockCipher
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.crypto.params.ParametersWithIV

class AesCtrStreamDecrypt(
    private val fileKey: ByteArray,
    internal val nonce: ByteArray

) {

    private val keyParameter = KeyParameter(fileKey)

    /**
     * Each thread gets its own cipher, so concurrent callers never share running keystream state.
     * Construction failure yields null, and decryptChunk treats that as an error.
     */
    private val cipherThreadLocal: ThreadLocal<SICBlockCipher?> =
        object : ThreadLocal<SICBlockCipher?>() {
            override fun initialValue(): SICBlockCipher? {
                try {
                    return SICBlockCipher(AESEngine())
                } catch (e: Exception) {
                    LogUtil.e(TAG, "Failed to create SICBlockCipher instance: ${e.message}")
                    return null
                }
            }
        }

    private val counterThreadLocal: ThreadLocal<ByteArray?> =
        object : ThreadLocal<ByteArray?>() {
            override fun initialValue(): ByteArray {
                val counterBytes = ByteArray(16)
                // A nonce longer than 12 bytes is truncated. A shorter one leaves the rest of the
                // prefix zero.
                System.arraycopy(nonce, 0, counterBytes, 0, kotlin.math.min(12, nonce.size))
                return counterBytes
            }
        }

    // Counter block: nonce in bytes 0..11, big-endian starting block number in bytes 12..15
    private fun buildCounter(blockIndex: Int): ByteArray {
        // Chunk index 3 gives block 30, so bytes 12..15 become 00 00 00 1E. Each chunk therefore
        // owns 160 bytes of keystream. The Int product wraps for indexes above 214748364.
        val startBlockIndex = blockIndex * BLOCKS_PER_PACKET

        val dynamicCounter = counterThreadLocal.get()
        dynamicCounter?.let {
            dynamicCounter[12] = ((startBlockIndex shr 24) and 0xFF).toByte()
            dynamicCounter[13] = ((startBlockIndex shr 16) and 0xFF).toByte()
            dynamicCounter[14] = ((startBlockIndex shr 8) and 0xFF).toByte()
            dynamicCounter[15] = (startBlockIndex and 0xFF).toByte()
        }?:run {
            LogUtil.e(TAG,"counterThreadLocal.get() == null")
        }
        return dynamicCounter?: ByteArray(0)
    }

    fun decryptChunk(data: ByteArray, index: Int): ByteArray? {
        try {
            val currentCipher = cipherThreadLocal.get()


            if (currentCipher == null) {
                LogUtil.e(TAG, "Cipher instance is null, cannot decrypt")
                return null
            }


            val currentCounter = buildCounter(index)


            val counterParam = ParametersWithIV(keyParameter, currentCounter)


            // In CTR mode the direction flag does not change the result. init also resets the
            // counter, which lets each call start at its own block.
            currentCipher.init(false, counterParam)



            val output = ByteArray(data.size)
            val bytesWritten = currentCipher.processBytes(data, 0, data.size, output, 0)

            if (bytesWritten != data.size) {
                LogUtil.e(
                    TAG,
                    "Decryption size mismatch: expected ${data.size}, got $bytesWritten"
                )
                return null
            }

            return output

        } catch (e: Exception) {
            LogUtil.e(TAG, "decryptChunk failed with SpongyCastle API: ${e.message}")
            return null
        }

    }

    fun finalize(): ByteArray = ByteArray(0)

    companion object {
        private const val TAG = "AesCtrStreamDecrypt"
        private const val BLOCKS_PER_PACKET = 10

    }
}
