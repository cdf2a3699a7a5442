package cipher;

/**
 * Interface for cipher algorithms which operate on fixed-size blocks.
 */
public interface BlockCipher {
	/**
	 * Returns the size in bytes of individual blocks supported by this cipher.
	 * @return The block size in bytes.
	 */
	int getBlockSize();
	/**
	 * Encrypt a portion of the given data in-place.
	 * @param buffer The data to encipher, in-place.
	 * @param offset The offset into the buffer at which to start encrypting.
	 * @param length Number of bytes to encipher.
	 */
	void encrypt(byte[] buffer, int offset, int length);
	/**
	 * Decrypt a portion of the given data in-place.
	 * @param buffer The data to decipher, in-place.
	 * @param offset The offset into the buffer at which to start decrypting.
	 * @param length Number of bytes to decipher.
	 */
	void decrypt(byte[] buffer, int offset, int length);

	/**
	 * Encrypts the whole buffer in-place.
	 * @param cipher The block cipher to use for encryption.
	 * @param input The buffer to encrypt.
	 */
	static void encryptAll(BlockCipher cipher, byte[] input) {
		// The whole array goes to encrypt in one call from offset 0, so any length rule of encrypt
		// applies to input.length. An empty array passes length 0.
		cipher.encrypt(input, 0, input.length);
	}
}
