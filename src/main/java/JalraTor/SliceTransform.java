package JalraTor;

/**
 * Block cipher mode working with a 64-entry expanded key schedule.
 */
class SliceTransform extends BlockCipherMode {

	private int[] codes = new int[64];

	private int codeCount = 10;


	/**
	 * Creates the mode and expands the given key into the key schedule
	 * matching the mode type.
	 */
	SliceTransform(byte[] key, byte[] iv, int blockLen, int keyLen, int type) {
		super(iv, 16, 16, blockLen, keyLen, type);
		// Modes 4, 3 and 6 store the expanded key in the first schedule slot, all others in the
		// second; cipherBlock must branch on the same modes or blocks go through the wrong
		// direction.
		if (mode == 4 || mode == 3 || mode == 6) {
			codeCount = BlockCipher5.expandKey(key, 0, key.length, codes, new int[64]);
		}
		else {
			codeCount = BlockCipher5.expandKey(key, 0, key.length, new int[64], codes);
		}
		// The key and IV are set up in the constructor, so the mode is usable immediately.
		keyInitialized = true;
		ivInitialized = true;
	}

	/**
	 * Processes the current block with the key schedule.
	 */
	protected void cipherBlock() throws Exception {
		if (mode == 4 || mode == 3 || mode == 6) {
			BlockCipher5.encryptBlock(block, codes, codeCount);
		}
		else {
			BlockCipher5.decryptBlock(block, codes, codeCount);
		}
	}
}
