/*
 * Sets up a symmetric cipher with its legal key and block sizes, a 64-bit feedback and block size,
 * a 128-bit key size, and mode and padding codes. It generates a random key and IV, and builds
 * encryptor and decryptor streams from a key and IV using these settings.
 */
package JalraTor;

public class XxteaCipherFactory extends SymmetricCipher
{
  public XxteaCipherFactory()
  {
    legalKeySizes = new KeySize[1];
    legalKeySizes [0] = new KeySize(128,128,0);
    legalBlockSizes = new KeySize[1];
    legalBlockSizes [0] = new KeySize(64,2147483615,32);
    feedbackSize = 64;
    
    blockSize = feedbackSize;

    keySize = 128;
    mode = 1;
    padding = 1;
  }

  @Override
  public void generateKey()
    throws CryptoException
  {
    // keySize is in bits, so 128 / 8 gives a 16-byte key.
    setKey(CryptoUtils.randomBytes(keySize/8));
  }

  @Override
  public void generateIv()
    throws CryptoException  
  {
    // The IV takes feedbackSize / 8 bytes, 64 / 8 = 8, the same length as one 64-bit block.
    setIv(CryptoUtils.randomBytes(feedbackSize/8));
  }


  @Override
  public BlockCipher3 createEncryptor(byte[] key, byte[] iv)
    throws CryptoException
  {
    // Encryption and decryption use two different stream classes that take the same mode, padding
    // and block size.
    return new BlockCipherStream(key, iv, mode, padding,
      blockSize);
  }

  @Override
  public BlockCipher3 createDecryptor(byte[] key, byte[] iv)
    throws CryptoException
  {
    return new BlockCipherStream3(key, iv, mode, padding,
      blockSize);
  }
}
