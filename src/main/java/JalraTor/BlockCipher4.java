package JalraTor;

/**
 * Makes the encryptors and decryptors of XTEA: a 128-bit key, 64-bit blocks, 32 rounds unless
 * setRounds says otherwise, and the round function that setAlgorithm picks (1 the standard
 * grouping of XTEA, 0 the other one that XteaCipher knows).
 */
public class BlockCipher4 extends SymmetricCipher {

	private int rounds = 32;
	private int algorithm = 1;

	public BlockCipher4() {
		this.legalKeySizes = new KeySize[] { new KeySize(128, 128, 0) };
		this.legalBlockSizes = new KeySize[] { new KeySize(64, 64, 0) };
		this.blockSize = 64;
		this.feedbackSize = 64;
		this.keySize = 128;
		this.mode = 1;
		this.padding = 1;
	}

	public void setRounds(int rounds) {
		this.rounds = rounds;
	}

	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		return new Encryptor(key, iv, this.mode, this.padding, this.feedbackSize);
	}

	@Override
	public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new KeyedBlockFilter(key, iv, this.mode, this.padding, this.rounds, this.algorithm, this.feedbackSize);
	}

	@Override
	public void generateKey() throws CryptoException {
		setKey(CryptoUtils.randomBytes(this.keySize / 8));
	}

	@Override
	public void generateIv() throws CryptoException {
		setIv(CryptoUtils.randomBytes(this.blockSize / 8));
	}

	// Every mode runs the block function forward when encrypting
	class Encryptor extends BlockCipherMode2 {
		private int[] key = new int[4];

		Encryptor(byte[] keyBytes, byte[] iv, int mode, int padding, int feedbackSize) {
			super(iv, 8, 8, mode, padding, feedbackSize);
			XteaCipher.loadKey(keyBytes, this.key);
			canReuseTransform = true;
			canTransformMultipleBlocks = true;
		}

		@Override
		protected void encryptBlock() throws Exception {
			XteaCipher.encryptBlock(block, key, rounds, algorithm);
		}
	}
}
