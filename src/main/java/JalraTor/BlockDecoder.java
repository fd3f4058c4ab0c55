package JalraTor;

 class BlockDecoder extends BlockCipherMode {

	private Salsa20Cipher salsaCipher = new Salsa20Cipher();

	/**
	 * The parent is given 64 for its size arguments, and the same IV is passed to both the
	 * parent and the Salsa20 cipher.
	 */
	BlockDecoder(byte[] key, byte[] iv, int mode, int padding, long counter, int rounds, int variant) throws CryptoException {
		super(iv, 64, 64, mode, padding, 64);
		salsaCipher.init(key, iv, counter, rounds, variant);
		this.streamMode = true;
		this.canReuseTransform = true;
		this.canTransformMultipleBlocks = true;
	}

	@Override
	protected void cipherBlock() throws Exception {
		salsaCipher.process(this.block);
	}

}
