package JalraTor;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * The CAST5 (CAST-128) block function on 8-byte blocks in place, over Bouncy Castle's key schedule
 * and round functions. expandKey makes the subkeys of a 5 to 16-byte key: the round count (12 for
 * keys of up to 80 bits, else 16), then the 16 masking and the 16 rotation subkeys. The block
 * functions carry the names KeyedBlockStream, a decrypting transform, calls them by: decryptBlock
 * runs the cipher forward (encrypts a block), encryptBlock runs it backward.
 */
class BlockCipherCore extends CAST5Engine {

	private static final BlockCipherCore ROUNDS = new BlockCipherCore();

	static int[] expandKey(byte[] key) {
		BlockCipherCore schedule = new BlockCipherCore();
		schedule.setKey(key);
		int[] subkeys = new int[33];
		subkeys[0] = key.length < 11 ? 12 : 16;
		System.arraycopy(schedule._Km, 1, subkeys, 1, 16);
		System.arraycopy(schedule._Kr, 1, subkeys, 17, 16);
		return subkeys;
	}

	// Round i uses the round function of type 1, 2, 3, 1, 2, ... with the i-th subkey pair
	private static int round(int i, int half, int[] subkeys) {
		switch (i % 3) {
			case 1:
				return ROUNDS.F1(half, subkeys[i], subkeys[16 + i]);
			case 2:
				return ROUNDS.F2(half, subkeys[i], subkeys[16 + i]);
			default:
				return ROUNDS.F3(half, subkeys[i], subkeys[16 + i]);
		}
	}

	static void decryptBlock(byte[] block, int[] subkeys) {
		int left = ROUNDS.BytesTo32bits(block, 0);
		int right = ROUNDS.BytesTo32bits(block, 4);
		for (int i = 1; i <= subkeys[0]; i++) {
			int next = left ^ round(i, right, subkeys);
			left = right;
			right = next;
		}
		ROUNDS.Bits32ToBytes(right, block, 0);
		ROUNDS.Bits32ToBytes(left, block, 4);
	}

	static void encryptBlock(byte[] block, int[] subkeys) {
		int left = ROUNDS.BytesTo32bits(block, 0);
		int right = ROUNDS.BytesTo32bits(block, 4);
		for (int i = subkeys[0]; i >= 1; i--) {
			int next = left ^ round(i, right, subkeys);
			left = right;
			right = next;
		}
		ROUNDS.Bits32ToBytes(right, block, 0);
		ROUNDS.Bits32ToBytes(left, block, 4);
	}
}
