package JalraTor;

/**
 * DES block encryptor working on blocks of 8 bytes.
 */
class DesEncryptor
    extends BlockCipherMode2 {

  /**
   * The expanded round keys.
   */
  private int[] roundKeys;

  DesEncryptor(byte[] keyData, byte[] ivData, int cipherMode, int padding,
                int feedbackBits) {
    // Blocks and the IV are 8 bytes.
    super(ivData, 8, 8, cipherMode, padding, feedbackBits);
    roundKeys = new int[32];
    DesEngine.scheduleKeys(keyData, 0, roundKeys);

    keyInitialized = true;
    ivInitialized = true;
  }

  /**
   * Every mode encrypts the block, so the round keys run backward.
   */
  @Override
  protected void encryptBlock() throws Exception {
    DesEngine.cipherBackward(block, roundKeys);
  }

}
