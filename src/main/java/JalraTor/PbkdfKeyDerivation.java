package JalraTor;

public class PbkdfKeyDerivation {
    
  private String algorithm = "HMACSHA1";
  /**
   * Defaults are empty arrays rather than null; iterationCount and keyLength default to zero,
   * which yields an empty key.
   */
  private byte[] password = new byte[0];
  private byte[] salt = new byte[0];
  private int iterationCount;
  private int keyLength;
  private byte[] derivedKey;
  
  private static byte[] EMPTY_BYTES = new byte[0];

  public PbkdfKeyDerivation() {
  }

  public String getAlgorithm() {
    return algorithm;
  }
  
  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }
  
  public byte[] getPassword() {
    return password;
  }
  
  public void setPassword(byte[] password) {
    this.password = password;
  }
  
  public byte[] getSalt() {
    return salt;
  }
  
  public void setSalt(byte[] salt) {
    this.salt = salt;
  }
  
  public int getIterationCount() {
    return iterationCount;
  }
  
  public void setIterationCount(int iterationCount) {
    this.iterationCount = iterationCount;
  }
  
  public int getKeyLength() {
    return keyLength;
  }
  
  public void setKeyLength(int keyLength) {
    this.keyLength = keyLength;
  }
  
  public byte[] deriveKey() throws CryptoException {
    ByteContentBase hmac = CryptoUtils.createMac(this.getAlgorithm());
    // keyLength is taken in bits, not bytes.
    return pbkdf2(hmac, this.getPassword(), this.getSalt(), this.getIterationCount(), this.getKeyLength());
  }
  
  public byte[] pbkdf2(ByteContentBase hmac, byte[] password, byte[] salt, int iterations, int keyLength) throws CryptoException {

    // Key length in bytes and the container for the newly generated key bytes.
    keyLength /= 8;
    // The MAC size is in bits; for HMAC-SHA1 it is 160, giving hLen 20 bytes.
    int lenMd = CryptoUtils.digestBits(hmac);
    int hLen = lenMd / 8;
    // A bit length that is not a multiple of 8 is truncated, e.g. 130 bits gives a 16-byte key.
    derivedKey = new byte[keyLength];

    // dkLen ≤ (2^32 − 1) * hLen
    if (keyLength > (Math.pow(2, 32) - 1) * hLen) {
      // With an int keyLength this bound can never be exceeded, so this exception is not reached
      // in practice.
      throw new ProtocolException(200, "derived key too long");
    }
    
    // Used to replace a null-reference password or salt.
    if (password == null) {
      password = EMPTY_BYTES;
    }
    if (salt == null) {
      salt = EMPTY_BYTES;
    }
    
    // Number of hLen blocks to be used to generate the key of the desired length.
    int l = ceilDiv(keyLength, hLen);

    // Stores the generated key blocks.
    byte[] data = new byte[l * hLen];

    // Each block Ti = F(P, S, c, i) is generated independently, allowing them to be run in parallel.
    int current = 0;
    for (int i = 0; i < l; ++i) {
      // Each block writes hLen bytes at offset i * hLen of data.
      computeBlock(hmac, password, salt, iterations, i, data, current);
      current += hLen;
    }

    // Copy only the desired length of bytes of the generated blocks.
    MapUtil.arrayCopy(data, 0, derivedKey, 0, keyLength);

    return derivedKey;
  }

  // Computes one hLen-sized block of the derived key.
  private static void computeBlock(ByteContentBase hmac, byte[] password, byte[] salt, int iterations, int blockNum, byte[] results, int offset) throws CryptoException {

    // Block numbers start at 1.
    blockNum += 1;

    // Append the block ordinal number to the salt.
    byte[] block = new byte[salt.length + 4];
    MapUtil.arrayCopy(salt, 0, block, 0, salt.length);
    block[salt.length + 0] = (byte)((blockNum & 0xFF000000) >> 24);
    block[salt.length + 1] = (byte)((blockNum & 0x00FF0000) >> 16);
    block[salt.length + 2] = (byte)((blockNum & 0x0000FF00) >> 8);
    block[salt.length + 3] = (byte)((blockNum & 0x000000FF));

    // U1 = HMAC(P, S || Int(i)), Uj = HMAC(P, Uj-1); the block is the XOR of all U.
    byte[] temp = new byte[CryptoUtils.digestBits(hmac) / 8];
    // An iteration count of zero or less leaves the block all zeros.
    for (int i = 0; i < iterations; ++i) {
      hmac.reset();
      // The key is set again on every round because reset is followed by a fresh init with the
      // password.
      hmac.setContent(password);
      hmac.update(block, 0, block.length);
      // The output of each round replaces the input of the next, giving Uj = HMAC(P, Uj-1).
      block = hmac.finishTransform(new byte[0], 0, 0);
      xorInto(temp, block);
    }

    // Store T1, T2, T3, etc. in separate result blocks.
    MapUtil.arrayCopy(temp, 0, results, offset, temp.length);
  }

  /**
   * b must be at least as long as a; both are MAC outputs of the same size here.
   */
  private static void xorInto(byte[] a, byte[] b) {
    for (int i = 0; i < a.length; ++i) {
      a[i] ^= b[i];
    }
  }

  private int ceilDiv(int a, int b) {
    // Assumes b is positive; with a equal to 0 it returns 0.
    return a / b + (a % b > 0 ? 1 : 0);
  }
}
