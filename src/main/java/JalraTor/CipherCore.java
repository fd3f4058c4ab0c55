package JalraTor;

/**
 * Twofish block function on 16-byte blocks with 128, 192 or 256-bit keys: expandKey fills the 40
 * round subkeys and the four key-dependent 256-entry S-boxes, already multiplied by the MDS matrix.
 * The block functions carry the names BlockCipherMode3, a decrypting transform, calls them by:
 * decryptBlock runs the cipher forward (encrypts a block), encryptBlock runs it backward.
 */
class CipherCore {

	private static final int[][] Q0_TABLES = {
		{ 0x8, 0x1, 0x7, 0xD, 0x6, 0xF, 0x3, 0x2, 0x0, 0xB, 0x5, 0x9, 0xE, 0xC, 0xA, 0x4 },
		{ 0xE, 0xC, 0xB, 0x8, 0x1, 0x2, 0x3, 0x5, 0xF, 0x4, 0xA, 0x6, 0x7, 0x0, 0x9, 0xD },
		{ 0xB, 0xA, 0x5, 0xE, 0x6, 0xD, 0x9, 0x0, 0xC, 0x8, 0xF, 0x3, 0x2, 0x4, 0x7, 0x1 },
		{ 0xD, 0x7, 0xF, 0x4, 0x1, 0x2, 0x6, 0xE, 0x9, 0xB, 0x3, 0x0, 0x8, 0x5, 0xC, 0xA } };

	private static final int[][] Q1_TABLES = {
		{ 0x2, 0x8, 0xB, 0xD, 0xF, 0x7, 0x6, 0xE, 0x3, 0x1, 0x9, 0x4, 0x0, 0xA, 0xC, 0x5 },
		{ 0x1, 0xE, 0x2, 0xB, 0x4, 0xC, 0x3, 0x7, 0x6, 0xD, 0xA, 0x5, 0xF, 0x9, 0x0, 0x8 },
		{ 0x4, 0xC, 0x7, 0x5, 0x1, 0x6, 0x9, 0xA, 0x0, 0xE, 0xD, 0x8, 0x2, 0xB, 0x3, 0xF },
		{ 0xB, 0x9, 0x5, 0x1, 0xC, 0x3, 0xD, 0xE, 0x6, 0x4, 0x7, 0xF, 0x2, 0x0, 0x8, 0xA } };

	private static final int[][] MDS = {
		{ 0x01, 0xEF, 0x5B, 0x5B },
		{ 0x5B, 0xEF, 0xEF, 0x01 },
		{ 0xEF, 0x5B, 0x01, 0xEF },
		{ 0xEF, 0x01, 0xEF, 0x5B } };

	private static final int[][] RS = {
		{ 0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E },
		{ 0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5 },
		{ 0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19 },
		{ 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03 } };

	private static final int[] Q0 = permutation(Q0_TABLES);
	private static final int[] Q1 = permutation(Q1_TABLES);

	// The two fixed byte permutations q0 and q1, built from their four 4-bit tables
	private static int[] permutation(int[][] t) {
		int[] q = new int[256];
		for (int x = 0; x < 256; x++) {
			int a = x >>> 4, b = x & 15;
			for (int r = 0; r < 2; r++) {
				int a1 = a ^ b;
				int b1 = (a ^ ((b >>> 1) | (b << 3)) ^ (a << 3)) & 15;
				a = t[2 * r][a1];
				b = t[2 * r + 1][b1];
			}
			q[x] = (b << 4) | a;
		}
		return q;
	}

	private static int multiply(int a, int b, int poly) {
		int r = 0;
		while (b != 0) {
			if ((b & 1) != 0)
				r ^= a;
			a <<= 1;
			if ((a & 0x100) != 0)
				a ^= poly;
			b >>>= 1;
		}
		return r;
	}

	private static int mdsColumn(int column, int y) {
		int z = 0;
		for (int row = 0; row < 4; row++)
			z |= multiply(MDS[row][column], y, 0x169) << (8 * row);
		return z;
	}

	// The byte at position j of h(X, L) before the MDS matrix, for the k key words of L
	private static int sboxByte(int j, int x, int[] l, int k) {
		boolean[] q1 = { true, false, true, false };
		if (k == 4)
			x = (j == 0 || j == 3 ? Q1 : Q0)[x] ^ (l[3] >>> (8 * j)) & 0xFF;
		if (k >= 3)
			x = (j < 2 ? Q1 : Q0)[x] ^ (l[2] >>> (8 * j)) & 0xFF;
		x = (j == 1 || j == 3 ? Q1 : Q0)[x] ^ (l[1] >>> (8 * j)) & 0xFF;
		x = (j == 0 || j == 1 ? Q0 : Q1)[x] ^ (l[0] >>> (8 * j)) & 0xFF;
		return (q1[j] ? Q1 : Q0)[x];
	}

	private static int h(int x, int[] l, int k) {
		int z = 0;
		for (int j = 0; j < 4; j++)
			z ^= mdsColumn(j, sboxByte(j, (x >>> (8 * j)) & 0xFF, l, k));
		return z;
	}

	private static int readWord(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
	}

	private static void writeWord(int value, byte[] data, int offset) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >>> 8);
		data[offset + 2] = (byte) (value >>> 16);
		data[offset + 3] = (byte) (value >>> 24);
	}

	/**
	 * Fills keySchedule[0..39] with the whitening and round subkeys and sboxes[256 * j + x] with
	 * the MDS-multiplied output of key-dependent S-box j for byte x.
	 */
	static void expandKey(byte[] key, int[] keySchedule, int[] sboxes) {
		int k = key.length <= 16 ? 2 : key.length <= 24 ? 3 : 4;
		byte[] padded = new byte[8 * k];
		System.arraycopy(key, 0, padded, 0, Math.min(key.length, padded.length));

		int[] even = new int[k];
		int[] odd = new int[k];
		int[] s = new int[k];
		for (int i = 0; i < k; i++) {
			even[i] = readWord(padded, 8 * i);
			odd[i] = readWord(padded, 8 * i + 4);
			int word = 0;
			for (int row = 0; row < 4; row++) {
				int v = 0;
				for (int col = 0; col < 8; col++)
					v ^= multiply(RS[row][col], padded[8 * i + col] & 0xFF, 0x14D);
				word |= v << (8 * row);
			}
			s[k - 1 - i] = word;
		}

		for (int i = 0; i < 20; i++) {
			int a = h(0x02020202 * i, even, k);
			int b = Integer.rotateLeft(h(0x02020202 * i + 0x01010101, odd, k), 8);
			keySchedule[2 * i] = a + b;
			keySchedule[2 * i + 1] = Integer.rotateLeft(a + 2 * b, 9);
		}

		for (int j = 0; j < 4; j++)
			for (int x = 0; x < 256; x++)
				sboxes[256 * j + x] = mdsColumn(j, sboxByte(j, x, s, k));
	}

	private static int g(int x, int[] sboxes) {
		return sboxes[x & 0xFF] ^ sboxes[256 + ((x >>> 8) & 0xFF)] ^ sboxes[512 + ((x >>> 16) & 0xFF)] ^ sboxes[768 + (x >>> 24)];
	}

	static void decryptBlock(byte[] block, int[] keySchedule, int[] sboxes) {
		int r0 = readWord(block, 0) ^ keySchedule[0];
		int r1 = readWord(block, 4) ^ keySchedule[1];
		int r2 = readWord(block, 8) ^ keySchedule[2];
		int r3 = readWord(block, 12) ^ keySchedule[3];
		for (int round = 0; round < 16; round += 2) {
			int t0 = g(r0, sboxes);
			int t1 = g(Integer.rotateLeft(r1, 8), sboxes);
			r2 = Integer.rotateRight(r2 ^ (t0 + t1 + keySchedule[2 * round + 8]), 1);
			r3 = Integer.rotateLeft(r3, 1) ^ (t0 + 2 * t1 + keySchedule[2 * round + 9]);
			t0 = g(r2, sboxes);
			t1 = g(Integer.rotateLeft(r3, 8), sboxes);
			r0 = Integer.rotateRight(r0 ^ (t0 + t1 + keySchedule[2 * round + 10]), 1);
			r1 = Integer.rotateLeft(r1, 1) ^ (t0 + 2 * t1 + keySchedule[2 * round + 11]);
		}
		writeWord(r2 ^ keySchedule[4], block, 0);
		writeWord(r3 ^ keySchedule[5], block, 4);
		writeWord(r0 ^ keySchedule[6], block, 8);
		writeWord(r1 ^ keySchedule[7], block, 12);
	}

	static void encryptBlock(byte[] block, int[] keySchedule, int[] sboxes) {
		int r2 = readWord(block, 0) ^ keySchedule[4];
		int r3 = readWord(block, 4) ^ keySchedule[5];
		int r0 = readWord(block, 8) ^ keySchedule[6];
		int r1 = readWord(block, 12) ^ keySchedule[7];
		for (int round = 14; round >= 0; round -= 2) {
			int t0 = g(r2, sboxes);
			int t1 = g(Integer.rotateLeft(r3, 8), sboxes);
			r0 = Integer.rotateLeft(r0, 1) ^ (t0 + t1 + keySchedule[2 * round + 10]);
			r1 = Integer.rotateRight(r1 ^ (t0 + 2 * t1 + keySchedule[2 * round + 11]), 1);
			t0 = g(r0, sboxes);
			t1 = g(Integer.rotateLeft(r1, 8), sboxes);
			r2 = Integer.rotateLeft(r2, 1) ^ (t0 + t1 + keySchedule[2 * round + 8]);
			r3 = Integer.rotateRight(r3 ^ (t0 + 2 * t1 + keySchedule[2 * round + 9]), 1);
		}
		writeWord(r0 ^ keySchedule[0], block, 0);
		writeWord(r1 ^ keySchedule[1], block, 4);
		writeWord(r2 ^ keySchedule[2], block, 8);
		writeWord(r3 ^ keySchedule[3], block, 12);
	}
}
