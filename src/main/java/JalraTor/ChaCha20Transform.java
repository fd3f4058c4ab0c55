/*
 * Supplies key stream to a stream mode of the block-cipher base: the constructor seeds a generator
 * with key, iv and starting counter, and each cipherBlock call fills the base's block with the
 * next key-stream block.
 */
package JalraTor;

class ChaCha20Transform extends BlockCipherMode {
    private KeyStreamGenerator cipher = new KeyStreamGenerator();

    ChaCha20Transform(byte[] key, byte[] iv, int mode, int padding, long counter) throws CryptoException {
        super(iv, 64, 64, mode, padding, 64);
        this.cipher.init(key, iv, counter);
        this.customCipher = true;
        this.streamMode = true;
        this.noPadding = true;
    }

    @Override
    protected void cipherBlock() throws Exception {
        this.cipher.nextBlock(this.block);
    }
}
