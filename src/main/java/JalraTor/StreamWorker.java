package JalraTor;

/**
 * Stream mode over a 64-byte block with no padding, transforming the buffer in place.
 */
class StreamWorker extends BlockCipherMode2 {
    private Salsa20Cipher cipher = new Salsa20Cipher();

    StreamWorker(byte[] ikm, byte[] salt, int line, int host, long page, int hlen, int creator) throws CryptoException {
        super(salt, 64, 64, line, host, 64);
        // The cipher is set up after the superclass so the mode fields exist before the flags
        // below are applied.
        this.cipher.init(ikm, salt, page, hlen, creator);
        this.streamMode = true;
        this.noPadding = true;
        this.customCipher = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
        this.cipher.encrypt(this.block);
    }
}
