package JalraTor;

 class BlockDecoder extends BlockCipherMode {

	private Salsa20Cipher salsaCipher = new Salsa20Cipher();

	/**
	 * The parent is given 64 for its size arguments, and the same secret is passed to both the
	 * parent and the Salsa20 cipher.
	 */
	BlockDecoder(byte[] nonce, byte[] secret, int key, int pagePos, long pageSize, int offset, int keySize) throws CryptoException {
		super(secret, 64, 64, key, pagePos, 64);
		salsaCipher.init(nonce, secret, pageSize, offset, keySize);
		this.streamMode = true;
		this.canReuseTransform = true;
		this.canTransformMultipleBlocks = true;
	}

	@Override
	protected void cipherBlock() throws Exception {
		salsaCipher.process(this.block);
	}

}
