/*
 * Symmetric cipher whose settings (128-bit key, 64-bit block and feedback, 64 effective key bits
 * by default) are copied into an encryptor or decryptor created on each request. That encryptor or
 * decryptor processes 8-byte blocks through a block-mode base class.
 */
package JalraTor;

public class Rc2Cipher extends SymmetricCipher {
    private int keyBits = 0;

    public Rc2Cipher() {
        this.legalKeySizes = new KeySize[]{new KeySize(128, 128, 0)};
        this.legalBlockSizes = new KeySize[]{new KeySize(64, 64, 0)};
        this.keyBits = 64;
        this.blockSize = 64;
        this.feedbackSize = 64;
        this.keySize = 128;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException {
        // keySize is in bits, so 128 / 8 = 16 random bytes; generateIv likewise draws 64 / 8 = 8
        // bytes.
        this.setKey(CryptoUtils.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        this.setIv(CryptoUtils.randomBytes(this.blockSize / 8));
    }

    /**
     * Read when an encryptor or decryptor is created, so changes affect only later ones.
     */
    public void setKeyBits(int keyBits) {
        this.keyBits = keyBits;
    }

    @Override
    public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return new BlockEncryptor(key, iv, this.mode, this.padding, this.keyBits, this.feedbackSize);
    }

    @Override
    public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return new BlockDecryptor(key, iv, this.mode, this.padding, this.keyBits, this.feedbackSize);
    }

    // The block function is Bouncy Castle's RC2 with keyBits effective key bits
    private static org.bouncycastle.crypto.BlockCipher engine(byte[] key, int keyBits, boolean forEncryption) {
        org.bouncycastle.crypto.engines.RC2Engine engine = new org.bouncycastle.crypto.engines.RC2Engine();
        engine.init(forEncryption, new org.bouncycastle.crypto.params.RC2Parameters(key, keyBits));
        return engine;
    }

    class BlockEncryptor extends BlockCipherMode2 {
        private final org.bouncycastle.crypto.BlockCipher engine;

        BlockEncryptor(byte[] key, byte[] iv, int mode, int padding, int keyBits, int feedbackSize) {
            super(iv, 8, 8, mode, padding, feedbackSize);
            this.engine = engine(key, keyBits, true);
            // The key and IV are fixed at construction, so both initialized flags are set here.
            keyInitialized = true;
            ivInitialized = true;
        }

        @Override
        protected void encryptBlock() throws Exception {
            // Transforms the shared block buffer in place, one block per call.
            engine.processBlock(block, 0, block, 0);
        }
    }

    // Modes 3 and 4 run the block function forward, every other mode backward
    class BlockDecryptor extends BlockCipherMode {
        private final org.bouncycastle.crypto.BlockCipher engine;

        BlockDecryptor(byte[] key, byte[] iv, int mode, int padding, int keyBits, int feedbackSize) {
            super(iv, 8, 8, mode, padding, feedbackSize);
            this.engine = engine(key, keyBits, mode == 4 || mode == 3);
            keyInitialized = true;
            ivInitialized = true;
        }

        @Override
        protected void cipherBlock() throws Exception {
            // Also transforms the block buffer in place, one block per call.
            engine.processBlock(block, 0, block, 0);
        }
    }
}
