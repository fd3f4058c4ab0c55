/*
 * Derives a key from a password and a salt with PBKDF2 or PBKDF1. Setters configure the hash code,
 * the KDF type, the iteration count and the key length in bits. deriveKey validates these settings
 * first, then stores the raw result in derivedKey, and getDerivedKey returns it encoded once
 * keyReady is set. Password, salt and derived key live in TextBuffers; the constructor and reset
 * clear them and clear keyReady. processConfig adds the AllowEmptyPassword setting on top of the
 * base settings.
 */
package JalraTor;

public class PbkdfKeyGenerator
  extends SettingsBase
{
  private int hashAlgorithm;
  private int iterations;
  private int keyLength;
  private int kdfType;
  private TextBuffer password = new TextBuffer();
  
  private TextBuffer salt = new TextBuffer();
  
  private TextBuffer derivedKey = new TextBuffer();
  
  private boolean keyReady;
  protected HdfsCallbackMarker config = null;
  private boolean allowEmptyPassword;

  public PbkdfKeyGenerator(Object configObject, Object owner) {
    super(owner);
    if (configObject instanceof HdfsCallbackMarker) this.config = (HdfsCallbackMarker)configObject; 
    // The defaults are hash code 0 (HMACSHA1 in getHashName), 10000 iterations, a 1024-bit key and
    // KDF type 1, which is the PBKDF2 branch of deriveKey.
    this.hashAlgorithm = 0;
    this.iterations = 10000;
    this.keyLength = 1024;
    this.kdfType = 1;
    this.allowEmptyPassword = false;
    clearBuffers();
  }

  public void setHashAlgorithm(int hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }


  public int getHashAlgorithm() { return this.hashAlgorithm; }


  public void setKdfType(int kdfType) { this.kdfType = kdfType; }


  public int getKdfType() { return this.kdfType; }


  public void setIterations(int iterations) { this.iterations = iterations; }


  public int getIterations() { return this.iterations; }


  public void setKeyLength(int keyLength) { this.keyLength = keyLength; }


  public int getKeyLength() { return this.keyLength; }


  public byte[] getPassword() { return this.password.getBytes(); }


  public void setPassword(byte[] password) { this.password.setBytes(password); }


  public void setSalt(byte[] salt) { this.salt.setBytes(salt); }


  public byte[] getSalt() { return this.salt.getBytes(); }


  public byte[] getDerivedKey() {
    // Once keyReady is set, each call returns the stored key encoded; the stored key stays raw.
    if (this.keyReady) {
      TextBuffer textBuffer = new TextBuffer();
      StringUtil2.writeEncodedBytes(this.derivedKey.getBytes(), this.derivedKey.length(), textBuffer);
      return textBuffer.getBytes();
    } 

    return this.derivedKey.getBytes();
  }


  public boolean isKeyReady() { return this.keyReady; }


  public void setKeyReady(boolean keyReady) { this.keyReady = keyReady; }


  public boolean isAllowEmptyPassword() { return this.allowEmptyPassword; }


  public void setAllowEmptyPassword(boolean allowEmptyPassword) { this.allowEmptyPassword = allowEmptyPassword; }


  public void reset() { clearBuffers(); }


  public void deriveKey() {
    validateParameters();
    try {
      if (this.kdfType == 1) {
        // Key length is kept in bits and passed in bytes, so the default 1024 gives 128 bytes.
        this.derivedKey.setBytes(CryptoFacade.pbkdf2(
              getHashName(this.hashAlgorithm), this.password
              .getBytes(), this.salt.getBytes(), this.iterations, this.keyLength / 8));

      } else {
        // Any KDF type other than 1 runs PBKDF1, which is refused while the FIPS-compliant API
        // flag is set.
        if (SettingsBase.useFipsCompliantApi) {
          throw new ProtocolException("FIPS does not support this algorithm.");
        }

        this.derivedKey.setBytes(
            PbkdfKeyDeriver.pbkdf1(this.iterations, 
              getHashName(this.hashAlgorithm), this.password
              .toText(), this.salt.getBytes(), this.keyLength / 8, false));
      } 
    }
    catch (CryptoException ex) {
      // Crypto failures surface as ProtocolException 117 carrying the underlying message.
      throw new ProtocolException(117, ex.getMessage());
    }
  }

  @Override
  protected String processConfig(PropertyReader reader) throws ProtocolException {
    if (reader.hasName("AllowEmptyPassword")) {
      // When the reader is reading, the current flag is returned as "true" or "false". Otherwise
      // the value is stored and an empty string is returned. Other names go to the base class.
      if (reader.isRead()) {
        return "" + isAllowEmptyPassword();
      }
      setAllowEmptyPassword(reader.booleanValue());

      return "";
    } 
    return super.processConfig(reader);
  }


  protected void clearBuffers() throws ProtocolException {
    this.password.clear();
    this.salt.clear();
    this.derivedKey.clear();
    this.keyReady = false;
  }

  private void validateParameters() {
    if (!this.allowEmptyPassword && this.password.length() <= 0) {
      throw new ProtocolException(116, "No password specified.");
    }
    // The key length must be a positive multiple of 8: 256 passes, while 0 or 100 fail.
    if (this.keyLength % 8 != 0 || this.keyLength < 1) {
      throw new ProtocolException(108, "Invalid key length, the value must be divisible by 8.");
    }

    // PBKDF1 (type 0) accepts only hash codes 7, 8 and 9 (SHA1, MD5, MD2). It caps the key at 160
    // bits for SHA1 and at 128 bits for the other two, so the default length of 1024 must be
    // lowered first. PBKDF2 (type 1) rejects those three codes.
    if (this.kdfType == 0) {

      if (this.hashAlgorithm != 7 && this.hashAlgorithm != 8 && this.hashAlgorithm != 9)
      {

        throw new ProtocolException(118, "Invalid hash algorithm for PBKDF1.");
      }

      if (((this.hashAlgorithm == 8) || (this.hashAlgorithm == 9)) && this.keyLength > 128)
      {

        throw new ProtocolException(108, "Invalid key length, the maximum value is 128.");
      }


      if (this.hashAlgorithm == 7 && this.keyLength > 160)
      {
        throw new ProtocolException(108, "Invalid key length, the maximum value is 160.");
      }
    } else if (this.kdfType == 1 && (this.hashAlgorithm == 7 || this.hashAlgorithm == 8 || this.hashAlgorithm == 9)) {

      throw new ProtocolException(118, "Invalid hash algorithm for PBKDF2.");
    } 
  }

  private String getHashName(int hashAlgorithm) {
    switch (hashAlgorithm) {
      case 7:
        return "SHA1";
      case 0:
        return "HMACSHA1";
      case 1:
        return "HMACSHA224";
      case 2:
        return "HMACSHA256";
      case 3:
        return "HMACSHA384";
      case 4:
        return "HMACSHA512";
      case 5:
        return "HMACMD5";
      case 6:
        return "HMACRIPEMD160";
      case 8:
        return "MD5";
      case 9:
        return "MD2";
    } 
    // Unknown codes map to an empty string.
    return "";
  }
}
