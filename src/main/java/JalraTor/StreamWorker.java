/*
 * Adapts a Salsa20Cipher, set up from the key, iv, counter, rounds and variant, to
 * BlockCipherMode2. It is flagged as a padding-free stream mode with a custom cipher that receives
 * each block.
 */
package JalraTor;

class StreamWorker extends BlockCipherMode2 {
    private Salsa20Cipher cipher = new Salsa20Cipher();

    StreamWorker(byte[] key, byte[] iv, int mode, int padding, long counter, int rounds, int variant) throws CryptoException {
        super(iv, 64, 64, mode, padding, 64);
        this.cipher.init(key, iv, counter, rounds, variant);
        this.streamMode = true;
        this.noPadding = true;
        this.customCipher = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
        this.cipher.encrypt(this.block);
    }
}
