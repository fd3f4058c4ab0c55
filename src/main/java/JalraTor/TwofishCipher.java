package JalraTor;

/**
 * Twofish: 128-bit blocks and 128, 192 or 256-bit keys; encryption on the block function from
 * Bouncy Castle, decryption on CipherCore through BlockCipherMode3.
 */
public class TwofishCipher extends SymmetricCipher {

	public TwofishCipher() {
		this.legalKeySizes = new KeySize[] { new KeySize(128, 256, 64) };
		this.legalBlockSizes = new KeySize[] { new KeySize(128, 128, 0) };
		this.blockSize = 128;
		this.feedbackSize = 128;
		this.keySize = 256;
		this.mode = 1;
		this.padding = 1;
	}

	@Override
	public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		return new Encryptor(key, iv, this.mode, this.padding, this.feedbackSize);
	}

	@Override
	public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new BlockCipherMode3(key, iv, this.mode, this.padding, this.feedbackSize);
	}

	@Override
	public void generateKey() throws CryptoException {
		setKey(CryptoUtils.randomBytes(this.keySize / 8));
	}

	@Override
	public void generateIv() throws CryptoException {
		setIv(CryptoUtils.randomBytes(this.blockSize / 8));
	}

	private static org.bouncycastle.crypto.BlockCipher engine(byte[] key, boolean forEncryption) {
		org.bouncycastle.crypto.engines.TwofishEngine engine = new org.bouncycastle.crypto.engines.TwofishEngine();
		engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(key));
		return engine;
	}

	class Encryptor extends BlockCipherMode2 {
		private final org.bouncycastle.crypto.BlockCipher engine;

		Encryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) {
			super(iv, 16, 16, mode, padding, feedbackSize);
			this.engine = engine(key, true);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void encryptBlock() throws Exception {
			engine.processBlock(block, 0, block, 0);
		}
	}
}
