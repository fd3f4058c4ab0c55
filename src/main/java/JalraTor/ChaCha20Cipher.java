package JalraTor;

/**
 * The ChaCha20 stream cipher (RFC 8439) over a 256-bit key and a 96-bit nonce, or a 64-bit one
 * with a 64-bit counter as in the original ChaCha; encryption and decryption are the same XOR
 * with the key stream, from ChaCha20Transform.
 */
public class ChaCha20Cipher extends SymmetricCipher
{
	/**
	 * Starting block counter passed to each new encryptor and decryptor.
	 */
	protected long counter = 0;

	public ChaCha20Cipher() {
		legalKeySizes = new KeySize[] {
			new KeySize(256, 256, 0)
			};
		legalBlockSizes = new KeySize[] {
			new KeySize(512, 512, 0)
			};
		blockSize = 512;
		// The nonce is 96 bits, so generateIv produces 12 bytes.
		feedbackSize = 96;
		keySize = 256;
		padding = 0x01;
	}

	/**
	 * The block counter the key stream starts from; only ciphers created afterwards take it.
	 */
	public void setInitialCounter(long counter) {
		this.counter = counter;
	}

	/**
	 * Stores a copy of the nonce; its length, 8 or 12 bytes, is checked when a cipher is made.
	 */
	@Override
	public void setIv(byte[] iv) {
		this.iv = iv.clone();
	}

	@Override
	public void generateKey() throws CryptoException {
		setKey(CryptoUtils.randomBytes(keySize / 8));
	}

	@Override
	public void generateIv() throws CryptoException {
		setIv(CryptoUtils.randomBytes(feedbackSize / 8));
	}

	@Override
	public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		return new ChaCha20Transform(key, iv, mode, padding, counter);
	}

	@Override
	public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new ChaCha20Transform(key, iv, mode, padding, counter);
	}
}
