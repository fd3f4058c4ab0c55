package JalraTor;

/**
 * The ChaCha20 key stream (RFC 8439 block function, 20 rounds) over a 256-bit key. A 64-bit IV
 * takes a 64-bit block counter, as in the original ChaCha; a 96-bit IV takes a 32-bit one.
 */
class KeyStreamGenerator {
  private static final int[] SIGMA = new int[] {
      0x61707865, 0x3320646e, 0x79622d32, 0x6b206574 };
  private int[] state = new int[16];
  private int[] workState = new int[16];
  private byte[] keystream = new byte[64];
  private boolean longCounter;

  public void init(byte[] key, byte[] iv, long counter) throws CryptoException {
    if (key.length != 32)
      throw new CryptoException("chacha20 requires a 256 bit key");
    if (iv.length != 8 && iv.length != 12)
      throw new CryptoException("chacha20 requires a 64 or 96 bit iv");
    System.arraycopy(SIGMA, 0, state, 0, 4);
    for (int i = 0; i < 8; i++)
      state[4 + i] = readLeInt(key, i * 4);
    longCounter = iv.length == 8;
    state[12] = (int) counter;
    if (longCounter) {
      state[13] = (int) (counter >>> 32);
      state[14] = readLeInt(iv, 0);
      state[15] = readLeInt(iv, 4);
    }
    else {
      state[13] = readLeInt(iv, 0);
      state[14] = readLeInt(iv, 4);
      state[15] = readLeInt(iv, 8);
    }
  }

  /**
   * XORs the 64-byte block with the next block of key stream and moves the counter on.
   */
  public void nextBlock(byte[] block) {
    chachaCore(state, workState, keystream);
    for (int i = 0; i < 64 && i < block.length; i++)
      block[i] ^= keystream[i];
    if (++state[12] == 0 && longCounter)
      state[13]++;
  }

  private static void chachaCore(int[] input, int[] x, byte[] block) {
    System.arraycopy(input, 0, x, 0, 16);
    for (int i = 0; i < 10; i++) {
      quarterRound(x, 0, 4, 8, 12);
      quarterRound(x, 1, 5, 9, 13);
      quarterRound(x, 2, 6, 10, 14);
      quarterRound(x, 3, 7, 11, 15);
      quarterRound(x, 0, 5, 10, 15);
      quarterRound(x, 1, 6, 11, 12);
      quarterRound(x, 2, 7, 8, 13);
      quarterRound(x, 3, 4, 9, 14);
    }
    for (int i = 0; i < 16; i++)
      writeLeInt(x[i] + input[i], block, i * 4);
  }

  private static void quarterRound(int[] x, int a, int b, int c, int d) {
    x[a] += x[b];
    x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
    x[c] += x[d];
    x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
    x[a] += x[b];
    x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
    x[c] += x[d];
    x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
  }

  private static int readLeInt(byte[] bytes, int offset) {
    return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16) | ((bytes[offset + 3] & 255) << 24);
  }

  private static void writeLeInt(int value, byte[] bytes, int offset) {
    bytes[offset] = (byte) value;
    bytes[offset + 1] = (byte) (value >>> 8);
    bytes[offset + 2] = (byte) (value >>> 16);
    bytes[offset + 3] = (byte) (value >>> 24);
  }
}
