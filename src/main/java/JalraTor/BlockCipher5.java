package JalraTor;

/**
 * The AES (Rijndael, 128-bit block) core on an expanded key schedule of 32-bit big-endian words:
 * 44, 52 or 60 words for a 16, 24 or 32-byte key. Blocks are transformed in place. As an
 * algorithm it makes AES encryptors and decryptors: 128-bit blocks and 128, 192 or 256-bit keys.
 */
class BlockCipher5 extends SymmetricCipher
{
	private static final int[] SBOX = new int[256];
	private static final int[] INVERSE_SBOX = new int[256];

	static {
		// The S-box is the multiplicative inverse in GF(2^8) followed by the affine map.
		int p = 1;
		int q = 1;
		do {
			p = p ^ ((p << 1) & 0xFF) ^ (((p & 0x80) != 0) ? 0x1B : 0);
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xFF;
			if ((q & 0x80) != 0)
				q ^= 0x09;
			int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
			SBOX[p] = x;
		} while (p != 1);
		SBOX[0] = 0x63;
		for (int i = 0; i < 256; i++)
			INVERSE_SBOX[SBOX[i]] = i;
	}

	BlockCipher5()
	{
		this.legalKeySizes = new KeySize[] { new KeySize(128, 256, 64) };
		this.legalBlockSizes = new KeySize[] { new KeySize(128, 128, 0) };
		this.blockSize = 128;
		this.feedbackSize = 128;
		this.keySize = 256;
		this.mode = 1;
		this.padding = 1;
	}

	@Override
	public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException
	{
		return new Encryptor(key, iv, this.mode, this.padding, this.feedbackSize);
	}

	@Override
	public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException
	{
		return new Decryptor(key, iv, this.mode, this.padding, this.feedbackSize);
	}

	@Override
	public void generateKey() throws CryptoException
	{
		setKey(randomBytes(this.keySize / 8));
	}

	@Override
	public void generateIv() throws CryptoException
	{
		setIv(randomBytes(this.blockSize / 8));
	}

	private static byte[] randomBytes(int count)
	{
		byte[] bytes = new byte[count];
		new java.security.SecureRandom().nextBytes(bytes);
		return bytes;
	}

	private static int rotl8(int x, int shift)
	{
		return ((x << shift) | (x >>> (8 - shift))) & 0xFF;
	}

	private static int mul(int a, int b)
	{
		int result = 0;
		while (b != 0) {
			if ((b & 1) != 0)
				result ^= a;
			a = (a << 1) ^ (((a & 0x80) != 0) ? 0x11B : 0);
			b >>>= 1;
		}
		return result;
	}

	private static int subWord(int w)
	{
		return (SBOX[w >>> 24] << 24) | (SBOX[(w >>> 16) & 0xFF] << 16) | (SBOX[(w >>> 8) & 0xFF] << 8) | SBOX[w & 0xFF];
	}

	/**
	 * Expands the key into both schedules and returns the number of rounds (10, 12 or 14). The
	 * decryption schedule holds the same words; decryptBlock applies them last round first.
	 */
	static int expandKey(byte[] key, int offset, int length, int[] encryptKeys, int[] decryptKeys)
	{
		if (length != 16 && length != 24 && length != 32)
			throw new ProtocolException(101, "Invalid AES key length: " + length + " bytes.");
		int nk = length / 4;
		int rounds = nk + 6;
		int words = 4 * (rounds + 1);
		int rcon = 1;
		for (int i = 0; i < words; i++) {
			int w;
			if (i < nk) {
				int o = offset + 4 * i;
				w = ((key[o] & 0xFF) << 24) | ((key[o + 1] & 0xFF) << 16) | ((key[o + 2] & 0xFF) << 8) | (key[o + 3] & 0xFF);
			}
			else {
				w = encryptKeys[i - 1];
				if (i % nk == 0) {
					w = subWord((w << 8) | (w >>> 24)) ^ (rcon << 24);
					rcon = mul(rcon, 2);
				}
				else if (nk > 6 && i % nk == 4) {
					w = subWord(w);
				}
				w ^= encryptKeys[i - nk];
			}
			encryptKeys[i] = w;
			decryptKeys[i] = w;
		}
		return rounds;
	}

	private static void addRoundKey(byte[] block, int[] keys, int round)
	{
		for (int c = 0; c < 4; c++) {
			int w = keys[4 * round + c];
			block[4 * c] ^= (byte)(w >>> 24);
			block[4 * c + 1] ^= (byte)(w >>> 16);
			block[4 * c + 2] ^= (byte)(w >>> 8);
			block[4 * c + 3] ^= (byte)w;
		}
	}

	private static void substitute(byte[] block, int[] box)
	{
		for (int i = 0; i < 16; i++)
			block[i] = (byte)box[block[i] & 0xFF];
	}

	/**
	 * Row r of the state moves r columns left (right when inverse); byte 4c+r is row r, column c.
	 */
	private static void shiftRows(byte[] block, boolean inverse)
	{
		byte[] t = block.clone();
		for (int r = 1; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				int from = inverse ? (c - r + 4) % 4 : (c + r) % 4;
				block[4 * c + r] = t[4 * from + r];
			}
		}
	}

	private static void mixColumns(byte[] block, boolean inverse)
	{
		int m0 = inverse ? 14 : 2;
		int m1 = inverse ? 11 : 3;
		int m2 = inverse ? 13 : 1;
		int m3 = inverse ? 9 : 1;
		for (int c = 0; c < 4; c++) {
			int a0 = block[4 * c] & 0xFF;
			int a1 = block[4 * c + 1] & 0xFF;
			int a2 = block[4 * c + 2] & 0xFF;
			int a3 = block[4 * c + 3] & 0xFF;
			block[4 * c] = (byte)(mul(a0, m0) ^ mul(a1, m1) ^ mul(a2, m2) ^ mul(a3, m3));
			block[4 * c + 1] = (byte)(mul(a0, m3) ^ mul(a1, m0) ^ mul(a2, m1) ^ mul(a3, m2));
			block[4 * c + 2] = (byte)(mul(a0, m2) ^ mul(a1, m3) ^ mul(a2, m0) ^ mul(a3, m1));
			block[4 * c + 3] = (byte)(mul(a0, m1) ^ mul(a1, m2) ^ mul(a2, m3) ^ mul(a3, m0));
		}
	}

	static void encryptBlock(byte[] block, int[] keys, int rounds)
	{
		addRoundKey(block, keys, 0);
		for (int round = 1; round <= rounds; round++) {
			substitute(block, SBOX);
			shiftRows(block, false);
			if (round != rounds)
				mixColumns(block, false);
			addRoundKey(block, keys, round);
		}
	}

	static void decryptBlock(byte[] block, int[] keys, int rounds)
	{
		addRoundKey(block, keys, rounds);
		for (int round = rounds - 1; round >= 0; round--) {
			shiftRows(block, true);
			substitute(block, INVERSE_SBOX);
			addRoundKey(block, keys, round);
			if (round != 0)
				mixColumns(block, true);
		}
	}

	class Encryptor extends BlockCipherMode2
	{
		private final int[] keys = new int[60];
		private final int rounds;

		Encryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize)
		{
			super(iv, 16, 16, mode, padding, feedbackSize);
			rounds = expandKey(key, 0, key.length, keys, new int[60]);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void encryptBlock() throws Exception
		{
			BlockCipher5.encryptBlock(block, keys, rounds);
		}
	}

	// Modes 3, 4 and 6 run the block function forward, every other mode backward
	class Decryptor extends BlockCipherMode
	{
		private final int[] keys = new int[60];
		private final int rounds;

		Decryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize)
		{
			super(iv, 16, 16, mode, padding, feedbackSize);
			rounds = expandKey(key, 0, key.length, keys, new int[60]);
			keyInitialized = true;
			ivInitialized = true;
		}

		@Override
		protected void cipherBlock() throws Exception
		{
			if (mode == 3 || mode == 4 || mode == 6)
				BlockCipher5.encryptBlock(block, keys, rounds);
			else
				BlockCipher5.decryptBlock(block, keys, rounds);
		}
	}
}
