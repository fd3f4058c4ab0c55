/*
 * Produces random bytes from a hash-based deterministic generator built on SHA-256. The first
 * request creates a SecureRandom, draws fresh entropy and derives the state V and the key through
 * deriveBytes. Each generate may first mix additional data into V, then hashes successive copies
 * of V to fill the output. Afterwards it advances V by adding a hash of V, the key and the
 * counter. A reseed replaces V and the key when the counter passes its limit or reseedRequired is
 * set, and any failure reaches the caller as a ProtocolException.
 */
package JalraTor;

import java.security.SecureRandom;

// 使用散列算法（SHA-256）生成伪随机位的哈希 DRBG。
class HashDrbg extends RandomEngine {
  private static final byte[] tagZero = new byte[] { 0 };
  
  private static final byte[] tagOne = new byte[] { 1 };
  
  private SecureRandom random = null;
  
  private ByteTransform digest;
  
  /**
   * V and the key are derived at 440 / 8 = 55 bytes each.
   */
  private int keyBits = 440;
  
  /**
   * Number of entropy bytes drawn from SecureRandom for each instantiate or reseed.
   */
  private int seedLength = 32;
  
  private byte[] seed = null;
  
  private byte[] nonce = null;
  
  /**
   * When true, the next generate reseeds first; nothing in this class clears it, so every later
   * generate reseeds while it stays true.
   */
  boolean reseedRequired = false;

  private byte[] stateV;
  
  private byte[] stateKey;
  
  private long reseedCounter = 0L;
  
  public HashDrbg() throws CryptoException {
    this.digest = CryptoUtils.createHash("sha256");
  }
  
  @Override
  public void nextBytes(byte[] output) {
    update(output);
  }
  
  public void update(byte[] output) {
    processData(output, null);
  }
  
  /**
   * A zero-length request returns before the SecureRandom is even created, and any CryptoException
   * is rethrown as a ProtocolException that carries only its message.
   */
  public void processData(byte[] output, byte[] additionalData) {
    if (output.length == 0)
      return; 
    try {
      if (this.random == null)
        initialize(); 
      generate(output, additionalData);
    } catch (Exception exception) {
      throw new ProtocolException(exception.getMessage());
    } 
  }
  
  private void initialize() throws CryptoException {
    this.random = new SecureRandom();
    instantiate(randomBytes(), this.seed, this.nonce, null);
  }
  
  private void reseed(byte[] additionalData) throws CryptoException {
    byte[] entropy = randomBytes();
    // The new V is derived from 0x01, the old V, fresh entropy and the additional data, and the
    // key is then rederived from that new V.
    instantiate(tagOne, this.stateV, entropy, additionalData);
  }
  
  private void generate(byte[] output, byte[] additionalData) throws CryptoException {
    // Caps one request at 524288 bits, which is 65536 bytes.
    if (output.length * 8 > 524288)
      throw new CryptoException("Invalid data length"); 
    // 281474976710656 is 2 to the 48th, so the state is renewed once that many generates have run
    // since the last instantiate.
    if (this.reseedCounter > 281474976710656L || this.reseedRequired)
      reseed(additionalData); 
    byte[] prefix = new byte[1];
    if (additionalData != null) {
      prefix[0] = 2;
      this.digest.initialize();
      this.digest.transformBlock(prefix, 0, 1, null, 0);
      this.digest.transformBlock(this.stateV, 0, this.stateV.length, null, 0);
      this.digest.transformFinalBlock(additionalData, 0, additionalData.length);
      CryptoUtils.getHash(this.digest);
      // V gains hash(0x02, V, additional data); addInto wraps the sum at the width of V.
      addInto(this.stateV, CryptoUtils.getHash(this.digest));
    } 
    fillOutput(output);
    prefix[0] = 3;
    this.digest.initialize();
    this.digest.transformBlock(prefix, 0, 1, null, 0);
    this.digest.transformFinalBlock(this.stateV, 0, this.stateV.length);
    // Only the low 32 bits of the counter are added to V, as four big-endian bytes.
    byte[] counterBytes = { (byte)(int)(this.reseedCounter >> 24L), (byte)(int)(this.reseedCounter >> 16L), (byte)(int)(this.reseedCounter >> 8L), (byte)(int)this.reseedCounter };
    // V becomes V + hash(0x03, V) + key + counter, every addition wrapping at 55 bytes.
    addInto(this.stateV, CryptoUtils.getHash(this.digest));
    addInto(this.stateV, this.stateKey);
    addInto(this.stateV, counterBytes);
    this.reseedCounter++;
  }
  
  private void instantiate(byte[] first, byte[] second, byte[] third, byte[] fourth) throws CryptoException {
    this.stateV = deriveBytes(first, second, third, fourth);
    this.stateKey = deriveBytes(tagZero, this.stateV, null, null);
    this.reseedCounter = 1L;
  }
  
  private byte[] randomBytes() {
    byte[] bytes = new byte[this.seedLength];
    this.random.nextBytes(bytes);
    return bytes;
  }
  
  private void fillOutput(byte[] output) throws CryptoException {
    int i = output.length;
    int j = CryptoUtils.getHashSize(this.digest) / 8;
    // With 32-byte hashes, a 40-byte request gives k = (40 + 31) / 32 = 2.
    int k = (i + j - 1) / j;
    byte[] data = new byte[this.stateV.length];
    System.arraycopy(this.stateV, 0, data, 0, this.stateV.length);
    this.digest.initialize();
    int offset = 0;
    // The loop runs k + 1 times, so for 40 bytes it copies 32, then 8, then 0 bytes. It hashes a
    // copy of V and adds one to that copy after each block, so stateV itself is left untouched
    // here.
    for (int block = 0; block <= k; block++) {
      int n = (offset + j > i) ? (i - offset) : j;
      byte[] hash = this.digest.computeHash(data);
      System.arraycopy(hash, 0, output, offset, n);
      offset += n;
      addInto(data, tagOne);
    } 
  }
  
  private byte[] deriveBytes(byte[] first, byte[] second, byte[] third, byte[] fourth) throws CryptoException {
    byte counter = 1;
    int i = CryptoUtils.getHashSize(this.digest) / 8;
    // For 55 output bytes this gives (55 + 31) / 32 = 2 blocks: the first supplies 32 bytes and
    // the second is cut to 23.
    int j = (this.keyBits / 8 + i - 1) / i;
    int offset = 0;
    byte[] header = new byte[5];
    byte[] result = new byte[this.keyBits / 8];
    for (int block = 1; block <= j; block++) {
      header[0] = counter++;
      header[1] = (byte)(this.keyBits >> 24);
      header[2] = (byte)(this.keyBits >> 16);
      header[3] = (byte)(this.keyBits >> 8);
      header[4] = (byte)this.keyBits;
      this.digest.initialize();
      this.digest.transformBlock(header, 0, 5, null, 0);
      if (first != null)
        this.digest.transformBlock(first, 0, first.length, null, 0); 
      if (second != null)
        this.digest.transformBlock(second, 0, second.length, null, 0); 
      if (third != null)
        this.digest.transformBlock(third, 0, third.length, null, 0); 
      if (fourth != null)
        this.digest.transformBlock(fourth, 0, fourth.length, null, 0); 
      int k = (offset + i > result.length) ? (result.length - offset) : i;
      // The final call feeds no bytes, so each block's hash covers only the 5-byte header and the
      // non-null inputs.
      this.digest.transformFinalBlock(SettingsBase.EMPTY_BYTES, 0, 0);
      System.arraycopy(CryptoUtils.getHash(this.digest), 0, result, offset, k);
      offset += k;
    } 
    return result;
  }
  
  // adds addend to target as big-endian unsigned numbers, in place
  private void addInto(byte[] target, byte[] addend) {
    // A carry out of the top byte is dropped, so the sum wraps; for example {0x00, 0xFF} + {0x01}
    // gives {0x01, 0x00}. The addend must not be longer than the target, or the target index goes
    // negative.
    int i = 0;
    int n;
    for (n = 1; n <= addend.length; n++) {
      int j = (target[target.length - n] & 0xFF) + (addend[addend.length - n] & 0xFF) + i;
      i = (j > 255) ? 1 : 0;
      target[target.length - n] = (byte)j;
    } 
    for (n = addend.length + 1; n <= target.length; n++) {
      int j = (target[target.length - n] & 0xFF) + i;
      i = (j > 255) ? 1 : 0;
      target[target.length - n] = (byte)j;
    } 
  }
}
