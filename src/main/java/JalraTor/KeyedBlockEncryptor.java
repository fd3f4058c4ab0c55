package JalraTor;

class KeyedBlockEncryptor extends BlockCipherMode2 {
    /**
     * 18 subkeys and four 256-entry tables, filled in by expandKey.
     */
    private int[] subkeys = new int[18];
    private int[] sBox1 = new int[256];
    private int[] sBox2 = new int[256];
    private int[] sBox3 = new int[256];
    private int[] sBox4 = new int[256];

    KeyedBlockEncryptor(byte[] user_key, byte[] iv, int mode,
        int padding_scheme, int ivMode) {
        // Block size and IV length are both 8 bytes.
        super(iv, 8, 8, mode, padding_scheme, ivMode);
        CipherEngine2.expandKey(user_key, subkeys, sBox1, sBox2, sBox3, sBox4);
        keyInitialized = true;
        ivInitialized = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
        CipherEngine2.encipher(block, subkeys, sBox1, sBox2, sBox3, sBox4);
    }
}
