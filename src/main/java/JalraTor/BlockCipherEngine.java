package JalraTor;

/**
 * Encrypting side of the block cipher with 8-byte blocks, using the 52 16-bit subkeys expanded
 * once from the key.
 */
class BlockCipherEngine extends BlockCipherMode2 {
	private short[] subkeys = new short[52];

	BlockCipherEngine(byte[] key, byte[] iv, int mode, int padding, int flags) {
		super(iv, 8, 8, mode, padding, flags);
		IdeaCipher.expandKey(key, this.subkeys);
		this.keyInitialized = true;
		this.ivInitialized = true;
	}

	@Override
	protected void encryptBlock() throws Exception {
		IdeaCipher.cipherBlock(this.block, this.subkeys);
	}
}
