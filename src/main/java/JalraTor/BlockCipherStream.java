package JalraTor;

/**
 * Encrypting block mode whose blocks go through XxteaCipher using a 4-int key expanded from the
 * byte key.
 */
class BlockCipherStream extends BlockCipherMode2 {

	private int[] key;

	BlockCipherStream(byte[] key, byte[] input, int encode, int padding, int blockSize) {
		super(input, input.length, input.length, encode, padding, blockSize);

		this.key = new int[4];
		XxteaCipher.loadKey(key, this.key);
		canTransformMultipleBlocks = true;
		this.canReuseTransform = true;
	}

	protected void encryptBlock() throws Exception {
		XxteaCipher.encrypt(block, key);
	}
}
