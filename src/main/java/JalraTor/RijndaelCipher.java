package JalraTor;

/**
 * Rijndael: 128, 192 or 256-bit blocks and keys, the block function from Bouncy Castle.
 */
public class RijndaelCipher extends SymmetricCipher {

	public RijndaelCipher() {
		this.legalKeySizes = new KeySize[] { new KeySize(128, 256, 64) };
		this.legalBlockSizes = new KeySize[] { new KeySize(128, 256, 64) };
		this.blockSize = 128;
		this.feedbackSize = 128;
		this.keySize = 256;
		this.mode = 1;
		this.padding = 1;
	}

	@Override
	public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		return new Encryptor(key, iv, this.mode, this.padding, this.blockSize, this.feedbackSize);
	}

	@Override
	public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new Decryptor(key, iv, this.mode, this.padding, this.blockSize, this.feedbackSize);
	}

	@Override
	public void generateKey() throws CryptoException {
		setKey(CryptoUtils.randomBytes(this.keySize / 8));
	}

	@Override
	public void generateIv() throws CryptoException {
		setIv(CryptoUtils.randomBytes(this.blockSize / 8));
	}

	private static org.bouncycastle.crypto.BlockCipher engine(byte[] key, int blockBits, boolean forEncryption) {
		org.bouncycastle.crypto.engines.RijndaelEngine engine = new org.bouncycastle.crypto.engines.RijndaelEngine(blockBits);
		engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(key));
		return engine;
	}

	class Encryptor extends BlockCipherMode2 {
		private final org.bouncycastle.crypto.BlockCipher engine;

		Encryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits, int feedbackSize) {
			super(iv, blockBits / 8, blockBits / 8, mode, padding, feedbackSize);
			this.engine = engine(key, blockBits, true);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void encryptBlock() throws Exception {
			engine.processBlock(block, 0, block, 0);
		}
	}

	// Modes 3, 4 and 6 run the block function forward, every other mode backward
	class Decryptor extends BlockCipherMode {
		private final org.bouncycastle.crypto.BlockCipher engine;

		Decryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits, int feedbackSize) {
			super(iv, blockBits / 8, blockBits / 8, mode, padding, feedbackSize);
			this.engine = engine(key, blockBits, mode == 3 || mode == 4 || mode == 6);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void cipherBlock() throws Exception {
			engine.processBlock(block, 0, block, 0);
		}
	}
}
