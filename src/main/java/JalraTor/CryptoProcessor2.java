package JalraTor;

/**
 * Encrypt, decrypt, sign and verify operations that use the key set by setKey.
 */
public abstract interface CryptoProcessor2
{
  public abstract void setKey(CryptoKey key)
    throws CryptoException;
  
  public abstract void clear();
  
  public abstract CryptoKey getKey();
  
  public abstract byte[] encrypt(byte[] data, boolean flag, byte[] extra, String first, String second)
    throws CryptoException;
  
  public abstract byte[] decrypt(byte[] data, boolean flag, byte[] extra, String first, String second)
    throws CryptoException;
  
  public abstract byte[] sign(byte[] data, String algorithm, boolean flag, String option, int mode)
    throws CryptoException;
  
  /**
   * Returns the verification result; CryptoException signals processing failures.
   */
  public abstract boolean verify(byte[] data, byte[] signature, String algorithm, boolean flag, String option, int mode, boolean strict)
    throws CryptoException;
}
