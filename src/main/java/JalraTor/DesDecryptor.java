package JalraTor;

/**
 * DES block decryptor working on blocks of 8 bytes.
 */
class DesDecryptor
    extends BlockCipherMode {

  /**
   * The expanded round keys.
   */
  private int[] roundKeys;

  DesDecryptor(byte[] keyData, byte[] ivData, int cipherMode, int padding,
                int feedbackBits) {
    // Blocks and the IV are 8 bytes.
    super(ivData, 8, 8, cipherMode, padding, feedbackBits);
    roundKeys = new int[32];

    // Fills all 32 round keys from keyData starting at offset 0.
    DesEngine.scheduleKeys(keyData, 0, roundKeys);

    keyInitialized = true;
    ivInitialized = true;
  }

  /**
   * Processes the current block; modes 3 and 4 use the other direction.
   */
  @Override
  protected void cipherBlock() throws Exception {
    // Modes 3 and 4 run the backward direction even in this decryptor.
    if (mode != 4 && mode != 3) {
      DesEngine.cipherForward(block, roundKeys);
    }
    else {
      DesEngine.cipherBackward(block, roundKeys);
    }
  }

}
