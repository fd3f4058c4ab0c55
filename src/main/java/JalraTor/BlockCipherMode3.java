package JalraTor;

/**
 * Block cipher mode with a 16-byte block and a key-dependent schedule.
 */
class BlockCipherMode3 extends BlockCipherMode {
    private int[] keySchedule = new int[40];
    private int[] workBuffer = new int[1024];

    BlockCipherMode3(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) {
        // Block size and step are both 16 bytes.
        super(iv, 16, 16, mode, padding, feedbackSize);
        CipherCore.expandKey(key, this.keySchedule, this.workBuffer);
        this.canReuseTransform = true;
        this.canTransformMultipleBlocks = true;
    }

    @Override
    protected void cipherBlock() throws Exception {
        // Modes 3 and 4 run the block function forward (CipherCore.decryptBlock); every other mode value runs it backward.
        if (mode == 4 || mode == 3) {
            CipherCore.decryptBlock(this.block, this.keySchedule, this.workBuffer);
        }
        else {
            CipherCore.encryptBlock(this.block, this.keySchedule, this.workBuffer);
        }
    }
}
