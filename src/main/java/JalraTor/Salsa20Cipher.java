/*
 * A Salsa20 stream cipher, with an XSalsa20 mode, that XORs a keystream into byte arrays in place,
 * so the same calls both encrypt and decrypt. init must run first: it fills the sixteen-word state
 * from the key, iv and counter and resets the position. Each encrypt or process call continues the
 * keystream where the last one stopped, using the 64-byte block buffer and the position kept
 * between calls.
 */
package JalraTor;

public class Salsa20Cipher {

  public void init(byte[] key, byte[] iv, long counter, int rounds, int variant) throws CryptoException {
    // setupKey checks the key and iv sizes before writing any state, so a rejected call leaves the
    // cipher as it was.
    setupKey(state, key, iv, counter, variant);
    this.keystreamPos = 0;
    this.variant = variant;
    this.rounds = rounds;
  }

  public void encrypt(byte[] data) throws Exception {
    xorKeystream(data, state, workState, keystream, keystreamPos, rounds);
    keystreamPos += data.length;
    // The position is kept modulo 64 as the offset into the current block: starting from 60, a
    // 10-byte call ends at 70 & 63 = 6.
    keystreamPos &= 63;
  }

  public void process(byte[] data) throws Exception {
    encrypt(data);
  }

  private static void salsaCore(int rounds, int[] input, int[] x, byte[] block) {
    System.arraycopy(input, 0, x, 0, 16);
    int i = rounds;
    // Each pass runs a column round and then a row round, so 20 rounds take 10 passes; an odd
    // count rounds up, so 7 gives 8.
    for (; i > 0; i -= 2) {
      x[4] ^= rotateLeft(x[0] + x[12], 7);
      x[8] ^= rotateLeft(x[4] + x[0], 9);
      x[12] ^= rotateLeft(x[8] + x[4], 13);
      x[0] ^= rotateLeft(x[12] + x[8], 18);
      x[9] ^= rotateLeft(x[5] + x[1], 7);
      x[13] ^= rotateLeft(x[9] + x[5], 9);
      x[1] ^= rotateLeft(x[13] + x[9], 13);
      x[5] ^= rotateLeft(x[1] + x[13], 18);
      x[14] ^= rotateLeft(x[10] + x[6], 7);
      x[2] ^= rotateLeft(x[14] + x[10], 9);
      x[6] ^= rotateLeft(x[2] + x[14], 13);
      x[10] ^= rotateLeft(x[6] + x[2], 18);
      x[3] ^= rotateLeft(x[15] + x[11], 7);
      x[7] ^= rotateLeft(x[3] + x[15], 9);
      x[11] ^= rotateLeft(x[7] + x[3], 13);
      x[15] ^= rotateLeft(x[11] + x[7], 18);
      x[1] ^= rotateLeft(x[0] + x[3], 7);
      x[2] ^= rotateLeft(x[1] + x[0], 9);
      x[3] ^= rotateLeft(x[2] + x[1], 13);
      x[0] ^= rotateLeft(x[3] + x[2], 18);
      x[6] ^= rotateLeft(x[5] + x[4], 7);
      x[7] ^= rotateLeft(x[6] + x[5], 9);
      x[4] ^= rotateLeft(x[7] + x[6], 13);
      x[5] ^= rotateLeft(x[4] + x[7], 18);
      x[11] ^= rotateLeft(x[10] + x[9], 7);
      x[8] ^= rotateLeft(x[11] + x[10], 9);
      x[9] ^= rotateLeft(x[8] + x[11], 13);
      x[10] ^= rotateLeft(x[9] + x[8], 18);
      x[12] ^= rotateLeft(x[15] + x[14], 7);
      x[13] ^= rotateLeft(x[12] + x[15], 9);
      x[14] ^= rotateLeft(x[13] + x[12], 13);
      x[15] ^= rotateLeft(x[14] + x[13], 18);
    }
    for (i = 0; i < 16; i++) {
      x[i] += input[i];
      writeLeInt(x[i], block, i * 4);
    }
  }

  // variant 1 selects XSalsa20 (256-bit key, 192-bit iv)
  private static void setupKey(int[] state, byte[] key, byte[] iv, long counter, int variant) throws CryptoException {
    boolean extended = variant == 1;
    if (!extended && key.length != 32 && key.length != 16)
      throw new CryptoException("salsa20 requires a 128 or 256 bit key");
    if (extended && key.length != 32)
      throw new CryptoException("xsalsa20 requires a 256 bit key");
    if (!extended && iv.length != 8)
      throw new CryptoException("salsa20 requires exactly 64 bit iv");
    if (extended && iv.length != 24)
      throw new CryptoException("xsalsa20 requires exactly 192 bit iv");
    boolean shortKey = key.length == 16;
    // Words 0, 5, 10 and 15 take the constant table chosen by key length. The key goes to words
    // 1-4 and 11-14, with a 16-byte key filling both halves with the same bytes. The iv goes to
    // words 6-7 and the 64-bit counter to words 8-9, low word first.
    for (int i = 0; i < 4; i++)
      state[i * 5] = shortKey ? TAU[i] : SIGMA[i];

    state[1] = readLeInt(key, 0);
    state[2] = readLeInt(key, 4);
    state[3] = readLeInt(key, 8);
    state[4] = readLeInt(key, 12);
    state[11] = readLeInt(key, shortKey ? 0 : 16);
    state[12] = readLeInt(key, shortKey ? 4 : 20);
    state[13] = readLeInt(key, shortKey ? 8 : 24);
    state[14] = readLeInt(key, shortKey ? 12 : 28);
    state[6] = readLeInt(iv, 0);
    state[7] = readLeInt(iv, 4);
    state[8] = (int) counter;
    state[9] = (int) (counter >>> 32);
    if (!extended)
      return;
    // In the extended mode, the first 16 iv bytes fill words 6-9 and a 20-round core run derives a
    // subkey. Subtracting each input word undoes the core's final addition, leaving the raw words
    // 0, 5, 10, 15 and 6-9 as the new key.
    state[8] = readLeInt(iv, 8);
    state[9] = readLeInt(iv, 12);
    int[] core = new int[16];
    byte[] block = new byte[64];
    salsaCore(20, state, core, block);
    state[1] = core[0] - state[0];
    state[2] = core[5] - state[5];
    state[3] = core[10] - state[10];
    state[4] = core[15] - state[15];
    state[11] = core[6] - state[6];
    state[12] = core[7] - state[7];
    state[13] = core[8] - state[8];
    state[14] = core[9] - state[9];
    state[6] = readLeInt(iv, 16);
    state[7] = readLeInt(iv, 20);
    state[8] = (int) counter;
    state[9] = (int) (counter >>> 32);
  }

  static void xorKeystream(byte[] data, int[] state, int[] work, byte[] keystream, int position, int rounds) throws CryptoException {
    for (int i = 0; i < data.length; i++) {
      int offset = (i + position) % 64;
      // A new block is made only when the offset reaches 0, so bytes left over from the previous
      // call's block are used first. The counter advances after each block, so the first block
      // uses the counter given to init.
      if (offset == 0) {
        salsaCore(rounds, state, work, keystream);
        incrementCounter(state);
      }
      data[i] = (byte) (keystream[offset] ^ data[i]);
    }

  }

  private static int readLeInt(byte[] bytes, int offset) {
    return (bytes[offset] & 255) | ((bytes[offset + 1] << 8) & 65280) | ((bytes[offset + 2] << 16) & 0xff0000) | ((bytes[offset + 3] << 24) & -16777216);
  }

  private static void writeLeInt(int value, byte[] bytes, int offset) {
    bytes[offset++] = (byte) value;
    bytes[offset++] = (byte) (value >>> 8);
    bytes[offset++] = (byte) (value >>> 16);
    bytes[offset] = (byte) (value >>> 24);
  }

  private static int rotateLeft(int value, int shift) {
    // Java uses only the low five bits of a shift count, so -shift acts as 32 - shift.
    return value << shift | value >>> -shift;
  }

  private static void incrementCounter(int[] state) {
    // The two words form a 64-bit counter; word 9 takes a carry when word 8 wraps to 0.
    if (++state[8] == 0)
      state[9]++;
  }

  private static final int[] SIGMA = new int[] {
      1634760805, 857760878, 2036477234, 1797285236 };
  private static final int[] TAU = new int[] {
      1634760805, 824206446, 2036477238, 1797285236 };
  private int[] state = new int[16];
  private int[] workState = new int[16];
  private byte[] keystream = new byte[64];
  private int keystreamPos = 0;
  private int rounds = 20;
  private int variant = 1;
}
