/*
 * Sets up CAST5 with a 64-bit block and keys from 112 bits (40 when weak lengths are allowed) up
 * to 128 bits in 8-bit steps. On the encrypt side, the inner Encryptor wraps a Bouncy Castle
 * CAST5Engine and takes its mode, padding and feedback handling from BlockCipherMode2.
 */
package JalraTor;

public class Cast5Cipher
    extends SymmetricCipher {

  public Cast5Cipher() {
    legalKeySizes = new KeySize[] {
        new KeySize(SettingsBase.allowWeakKeyLengths ? 40 : 112, 128, 8)};
    legalBlockSizes = new KeySize[] {new KeySize(64, 64, 0)};

    blockSize = 64;
    feedbackSize = 64;
    keySize = 128;

    mode = 1;
    padding = 1;
  }

  @Override
  public BlockCipher3 createEncryptor(byte[] keyData, byte[] ivData) throws
      CryptoException {
    return new Encryptor(keyData, ivData, mode,
                                     padding, feedbackSize);
  }

  @Override
  public BlockCipher3 createDecryptor(byte[] keyData, byte[] ivData) throws
      CryptoException {
    return new KeyedBlockStream(keyData, ivData, mode,
                         padding, feedbackSize);
  }

  @Override
  public void generateKey() throws CryptoException {
    // With the default 128-bit key this draws 16 random bytes.
    setKey(CryptoUtils.randomBytes(keySize / 8));
  }

  @Override
  public void generateIv() throws CryptoException {
    setIv(CryptoUtils.randomBytes(blockSize / 8));
  }

  @Override
  public void setKey(byte[] keyData) throws CryptoException {
    super.setKey(keyData);
  }

  // The block function is Bouncy Castle's CAST5
  private static org.bouncycastle.crypto.BlockCipher engine(byte[] key, boolean forEncryption) {
    // Builds a fresh engine for each call and keys it with the given bytes, and forEncryption
    // selects the direction.
    org.bouncycastle.crypto.engines.CAST5Engine engine = new org.bouncycastle.crypto.engines.CAST5Engine();
    engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(key));
    return engine;
  }

  class Encryptor extends BlockCipherMode2 {
    private final org.bouncycastle.crypto.BlockCipher engine;

    Encryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) {
      super(iv, 8, 8, mode, padding, feedbackSize);
      this.engine = engine(key, true);
      // The engine is keyed in the constructor, so key and IV are marked ready before the first
      // block is processed.
      keyInitialized = true;
      ivInitialized = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
      // Encrypts the block buffer in place, reading and writing from offset 0 of the same array.
      engine.processBlock(block, 0, block, 0);
    }
  }
}
