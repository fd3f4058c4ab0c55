package JalraTor;

/**
 * TEA: a 128-bit key, 64-bit blocks and 32 rounds unless setRounds says otherwise.
 */
public class TeaCipher extends SymmetricCipher {

	private static final int DELTA = 0x9E3779B9;

	private int rounds = 32;

	public TeaCipher() {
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

	private static void store(int v0, int v1, byte[] block) {
		for (int i = 0; i < 4; i++) {
			block[i] = (byte) (v0 >>> (24 - 8 * i));
			block[4 + i] = (byte) (v1 >>> (24 - 8 * i));
		}
	}

	static void encrypt(byte[] block, int[] k, int rounds) {
		int v0 = PgpUtil.readBigEndian(block, 0, 4);
		int v1 = PgpUtil.readBigEndian(block, 4, 4);
		int sum = 0;
		for (int i = 0; i < rounds; i++) {
			sum += DELTA;
			v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
		}
		store(v0, v1, block);
	}

	static void decrypt(byte[] block, int[] k, int rounds) {
		int v0 = PgpUtil.readBigEndian(block, 0, 4);
		int v1 = PgpUtil.readBigEndian(block, 4, 4);
		int sum = DELTA * rounds;
		for (int i = 0; i < rounds; i++) {
			v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			sum -= DELTA;
		}
		store(v0, v1, block);
	}

	class Encryptor extends BlockCipherMode2 {
		private final int[] key = new int[4];

		Encryptor(byte[] keyBytes, byte[] iv, int mode, int padding, int feedbackSize) {
			super(iv, 8, 8, mode, padding, feedbackSize);
			XteaCipher.loadKey(keyBytes, key);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void encryptBlock() throws Exception {
			encrypt(block, key, rounds);
		}
	}

	// Modes 3 and 4 run the block function forward, every other mode backward
	class Decryptor extends BlockCipherMode {
		private final int[] key = new int[4];

		Decryptor(byte[] keyBytes, byte[] iv, int mode, int padding, int feedbackSize) {
			super(iv, 8, 8, mode, padding, feedbackSize);
			XteaCipher.loadKey(keyBytes, key);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void cipherBlock() throws Exception {
			if (mode == 4 || mode == 3)
				encrypt(block, key, rounds);
			else
				decrypt(block, key, rounds);
		}
	}
}
