/*
 * Sets up a symmetric cipher with a 64-bit block and keys from 112 bits (32 when
 * SettingsBase.allowWeakKeyLengths is set) up to 448 bits in 1-bit steps, and builds encryptor and
 * decryptor objects from the current mode, padding and feedback size.
 */
package JalraTor;

public class BlowfishCipherFactory
    extends SymmetricCipher {

  public BlowfishCipherFactory() {
    legalKeySizes = new KeySize[] {
        new KeySize(SettingsBase.allowWeakKeyLengths ? 32 : 112, 448, 1)};
    legalBlockSizes = new KeySize[] {new KeySize(64, 64, 0)};

    blockSize = 64;
    feedbackSize = 64;
    // The default 128-bit key lies inside the legal range, so generateKey draws 128 / 8 = 16
    // random bytes, and generateIv draws 64 / 8 = 8.
    keySize = 128;

    mode = 1;
    padding = 1;
  }

  @Override
  public BlockCipher3 createEncryptor(byte[] key, byte[] IV) throws
      CryptoException {
    return new KeyedBlockEncryptor(key, IV, this.mode,
                                  this.padding, this.feedbackSize);
  }

  @Override
  public BlockCipher3 createDecryptor(byte[] key, byte[] IV) throws
      CryptoException {
    return new KeyedBlockCipher(key, IV, this.mode,
        this.padding, this.feedbackSize);
  }

  @Override
  public void generateKey() throws CryptoException {
    setKey(CryptoUtils.randomBytes(this.keySize / 8));
  }

  @Override
  public void generateIv() throws CryptoException {
    setIv(CryptoUtils.randomBytes(this.blockSize / 8));
  }

  @Override
  public void setKey(byte[] key) throws CryptoException {
    super.setKey(key);
  }
}
