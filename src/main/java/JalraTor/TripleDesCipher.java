package JalraTor;

/**
 * Triple DES (encrypt, decrypt, encrypt under keys one, two and three; a 16-byte key takes key one
 * again as key three) on DesEngine: 64-bit blocks and 128 or 192-bit keys.
 */
public class TripleDesCipher extends SymmetricCipher {

	public TripleDesCipher() {
		this.legalKeySizes = new KeySize[] { new KeySize(128, 192, 64) };
		this.legalBlockSizes = new KeySize[] { new KeySize(64, 64, 0) };
		this.blockSize = 64;
		this.feedbackSize = 64;
		this.keySize = 128;
		this.mode = 1;
		this.padding = 1;
	}

	@Override
	public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		return new Encryptor(key, iv, this.mode, this.padding, this.feedbackSize);
	}

	@Override
	public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new Decryptor(key, iv, this.mode, this.padding, this.feedbackSize);
	}

	@Override
	public void generateKey() throws CryptoException {
		setKey(CryptoUtils.randomBytes(this.keySize / 8));
	}

	@Override
	public void generateIv() throws CryptoException {
		setIv(CryptoUtils.randomBytes(this.blockSize / 8));
	}

	private static int[][] schedule(byte[] key) {
		int[][] keys = new int[3][32];
		DesEngine.scheduleKeys(key, 0, keys[0]);
		DesEngine.scheduleKeys(key, 8, keys[1]);
		DesEngine.scheduleKeys(key, key.length >= 24 ? 16 : 0, keys[2]);
		return keys;
	}

	private static void encrypt(byte[] block, int[][] keys) {
		DesEngine.cipherBackward(block, keys[0]);
		DesEngine.cipherForward(block, keys[1]);
		DesEngine.cipherBackward(block, keys[2]);
	}

	private static void decrypt(byte[] block, int[][] keys) {
		DesEngine.cipherForward(block, keys[2]);
		DesEngine.cipherBackward(block, keys[1]);
		DesEngine.cipherForward(block, keys[0]);
	}

	class Encryptor extends BlockCipherMode2 {
		private final int[][] keys;

		Encryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) {
			super(iv, 8, 8, mode, padding, feedbackSize);
			keys = schedule(key);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void encryptBlock() throws Exception {
			encrypt(block, keys);
		}
	}

	// Modes 3 and 4 run the block function forward, every other mode backward
	class Decryptor extends BlockCipherMode {
		private final int[][] keys;

		Decryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) {
			super(iv, 8, 8, mode, padding, feedbackSize);
			keys = schedule(key);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void cipherBlock() throws Exception {
			if (mode == 4 || mode == 3)
				encrypt(block, keys);
			else
				decrypt(block, keys);
		}
	}
}
