package JalraTor;

/**
 * Block cipher with 8-byte blocks, using 52 16-bit subkeys computed once from the key.
 */
class BlockCipherDecryptor extends BlockCipherMode {
	private short[] subkeys = new short[52];

	BlockCipherDecryptor(byte[] key, byte[] iv, int mode, int padding, int flags) {
		super(iv, 8, 8, mode, padding, flags);

		// Direction 3 or 4 uses the expanded key, and any other direction uses the inverted key.
		if ((this.mode == 4) || (this.mode == 3)) {
			IdeaCipher.expandKey(key, this.subkeys);
		} else {
			IdeaCipher.invertKey(key, this.subkeys);
		}
		this.keyInitialized = true;
		this.ivInitialized = true;
	}

	@Override
	protected void cipherBlock() throws Exception {
		IdeaCipher.cipherBlock(this.block, this.subkeys);
	}
}
