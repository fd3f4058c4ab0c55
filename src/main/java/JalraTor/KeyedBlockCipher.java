package JalraTor;

/**
 * The decrypting side of Blowfish on 8-byte blocks; modes 3 and 4 run the block function forward,
 * every other mode backward.
 */
class KeyedBlockCipher extends BlockCipherMode {
    private int[] subkeys = new int[18];
    private int[] sBox1 = new int[256];
    private int[] sBox2 = new int[256];
    private int[] sBox3 = new int[256];
    private int[] sBox4 = new int[256];

    KeyedBlockCipher(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) {
        super(iv, 8, 8, mode, padding, feedbackSize);
        CipherEngine2.expandKey(key, subkeys, sBox1, sBox2, sBox3, sBox4);
        keyInitialized = true;
        ivInitialized = true;
    }

    @Override
    protected void cipherBlock() throws Exception {
        if (mode == 4 || mode == 3)
            CipherEngine2.encipher(block, subkeys, sBox1, sBox2, sBox3, sBox4);
        else
            CipherEngine2.decipher(block, subkeys, sBox1, sBox2, sBox3, sBox4);
    }
}
