/*
 * Derives a key, a second block k and a two-byte iv from a password and salt, using PBKDF2 over
 * HMAC-SHA1 with 1000 iterations. It remembers its inputs, so a repeat call with the same
 * password, salt and key length keeps the earlier results.
 */
package JalraTor;

class KeyMaterial
{
  byte[] key = null;
  byte[] k;
  byte[] iv = null;
  int keyLen = 0;
  byte[] pwd = new byte[0];
  
  byte[] salt = new byte[0];
  boolean reuse = false;
  
  public KeyMaterial() {}
  
  public void setReuseSalt(boolean reuse) { this.reuse = reuse; }
  
  public byte[] getKey() {
    return this.key;
  }
  
  public byte[] getK() { return this.k; }
  
  public byte[] getIv() {
    return this.iv;
  }
  
  public byte[] getSalt() { return this.salt; }
  
  public void deriveKeys(byte[] pwd, byte[] salt, AesKeyStrength aesKeyStrength) throws CryptoException
  {
    if ((!ByteUtil.arraysEqual(pwd, this.pwd)) || (!ByteUtil.arraysEqual(salt, this.salt)) || (this.keyLen != aesKeyStrength.getKeyLength()))
    {

      int keySz = aesKeyStrength.getKeyLength();
      // For a 32-byte key, 66 derived bytes are split into key 0-31, k 32-63 and iv 64-65.
      int derivedKeySetSize = 2 * keySz + 2;
      byte[] derivedKey = CryptoFacade.pbkdf2("HMACSHA1", pwd, salt, 1000, derivedKeySetSize);
      this.key = new byte[keySz];
      this.k = new byte[keySz];
      this.iv = new byte[2];
      System.arraycopy(derivedKey, 0, this.key, 0, keySz);
      System.arraycopy(derivedKey, keySz, this.k, 0, keySz);
      System.arraycopy(derivedKey, 2 * keySz, this.iv, 0, 2);
      // The caller's arrays are kept by reference, so later changes to them affect the next
      // equality check.
      this.pwd = pwd;
      this.salt = salt;
      this.keyLen = aesKeyStrength.getKeyLength();
    } }
  
  public void deriveKeysAuto(byte[] pwd, AesKeyStrength aesKeyStrength) throws Exception {
    byte[] salt = null;
    // The stored salt is reused only when reuse is on and its length equals the strength's half
    // length; otherwise a new random salt of that length is drawn.
    if ((this.reuse) && (this.salt.length == aesKeyStrength.getHalfLength()))
    {
      salt = this.salt;
    } else {
      salt = CryptoUtils.randomBytes(aesKeyStrength.getHalfLength());
    }
    deriveKeys(pwd, salt, aesKeyStrength);
  }
}
