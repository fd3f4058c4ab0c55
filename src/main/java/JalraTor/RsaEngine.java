/*
 * Declares an RSA contract in which one key is installed, read back or cleared. Each call picks
 * its own padding: OAEP with a label and hash names when encrypting or decrypting, PSS with an MGF
 * hash and salt size when signing or verifying.
 */
package JalraTor;

/**
 * Encrypt, decrypt, sign and verify operations that use the key set by setKey.
 */
public abstract interface RsaEngine
{
  public abstract void setKey(CryptoKey key)
    throws CryptoException;
  
  public abstract void clear();
  
  public abstract CryptoKey getKey();
  
  public abstract byte[] encrypt(byte[] data, boolean oaep, byte[] label, String oaepHash, String mgfHash)
    throws CryptoException;
  
  public abstract byte[] decrypt(byte[] data, boolean oaep, byte[] label, String oaepHash, String mgfHash)
    throws CryptoException;
  
  public abstract byte[] sign(byte[] hash, String hashType, boolean pss, String mgfHash, int saltSize)
    throws CryptoException;
  
  public abstract boolean verify(byte[] signature, byte[] hash, String hashType, boolean pss, String mgfHash, int saltSize, boolean recovery)
    throws CryptoException;
}
