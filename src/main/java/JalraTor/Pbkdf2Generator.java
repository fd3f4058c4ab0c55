package JalraTor;

/**
 * Wraps a PbkdfKeyGenerator. Engine ProtocolExceptions are rethrown unchecked as ChannelException,
 * except while the constructor applies defaults.
 */
public class Pbkdf2Generator implements HdfsCallbackMarker {
  public static final int HMAC_SHA1 = 0;
  public static final int HMAC_SHA224 = 1;
  public static final int HMAC_SHA256 = 2;
  public static final int HMAC_SHA384 = 3;
  public static final int HMAC_SHA512 = 4;
  public static final int HMAC_MD5 = 5;
  public static final int HMAC_RIPEMD160 = 6;
  public static final int SHA1 = 7;
  public static final int MD5 = 8;
  public static final int MD2 = 9;
  /**
   * Key derivation function types.
   */
  public static final int PBKDF1 = 0;
  public static final int PBKDF2 = 1;
  /**
   * Underlying key generator engine.
   */
  private PbkdfKeyGenerator engine = null;
  /**
   * Receives status notifications, may be null.
   */
  private StatusListener3 listener = null;

  /**
   * Creates an instance of Pbkdf2Generator without a listener.
   */
  public Pbkdf2Generator() {
    this(null);
  }

  /**
   * Creates an instance of Pbkdf2Generator.
   *
   * @param listener The StatusListener3 for this Pbkdf2Generator, may be null
   */
  public Pbkdf2Generator(final StatusListener3 listener) {
    this(listener, null);
  }

  /**
   * Creates an instance of Pbkdf2Generator and applies the default settings.
   *
   * @param listener  The StatusListener3 for this Pbkdf2Generator, may be null
   * @param remoteKey The owner passed to the engine; this instance when null
   */
  public Pbkdf2Generator(final StatusListener3 listener, final Object remoteKey) {
    this.listener = listener;
    try {
      // The engine is owned by remoteKey when given, otherwise by this instance.
      engine = new PbkdfKeyGenerator(this, (null == remoteKey) ? this : remoteKey);
      // The engine is marked closed while the defaults are applied, then reopened below.
      engine.closed = true;
      engine.validateState(false);
      // Defaults are HMAC_SHA1, 10000 iterations, key length 1024, empty byte arrays, HMAC mode
      // off and PBKDF2.
      engine.setHashAlgorithm(HMAC_SHA1);
      engine.setIterations(10000);
      engine.setKeyLength(1024);
      engine.setPassword(new byte[0]);
      engine.setSalt(new byte[0]);
      engine.setKeyReady(false);
      engine.setKdfType(PBKDF2);
    } catch (ProtocolException ex) {
      // Failures while applying the defaults are ignored.
    }
    // This runs even if a default failed, so the engine always ends up marked open.
    engine.closed = false;
  }

  /**
   * Sets the status listener for this Pbkdf2Generator.
   *
   * @param l The StatusListener3 for this Pbkdf2Generator, may be null
   */
  public void setListener(StatusListener3 l) {
    this.listener = l;
  }

  /**
   * Gets the Cryptographic One-way Hash Function.
   *
   * @return The Cryptographic One-way Hash Function: algorithm.
   */
  public int getHashAlgorithm() {
    return engine.getHashAlgorithm();
  }

  /**
   * Gets the name of the Cryptographic One-way Hash Function.
   *
   * @return The Cryptographic One-way Hash Function: algorithm name.
   */
  public String getHashAlgorithmName() {
    try {
      int i = getHashAlgorithm();
      // Only the codes 0 to 9 have names; any other value ends as a ChannelException.
      switch (i) {
        case HMAC_SHA1:
          return "HMACSHA1";
        case HMAC_SHA224:
          return "HMACSHA224";
        case HMAC_SHA256:
          return "HMACSHA256";
        case HMAC_SHA384:
          return "HMACSHA384";
        case HMAC_SHA512:
          return "HMACSHA512";
        case HMAC_MD5:
          return "HMACMD5";
        case HMAC_RIPEMD160:
          return "HMACRIPEMD160";
        case SHA1:
          return "SHA1";
        case MD5:
          return "MD5";
        case MD2:
          return "MD2";
        default:
          throw new ProtocolException("The Enum value '" + i + "' is invalid.");
      }

    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the Cryptographic One-way Hash Function Algorithm.
   *
   * @param hashAlgorithm The Cryptographic One-way Hash Function: algorithm.
   */
  public void setHashAlgorithm(int hashAlgorithm) {
    try {
      engine.setHashAlgorithm(hashAlgorithm);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the Cryptographic One-way Hash Function Algorithm by name.
   *
   * @param hashAlgorithm The Cryptographic One-way Hash Function: algorithm name.
   */
  public void setHashAlgorithmName(String hashAlgorithm) {
    try {
      // Names are matched ignoring case; null or an unknown name ends as a ChannelException.
      if (null == hashAlgorithm)
        throw new ProtocolException("The Enum string value can't be null.");

      else if (hashAlgorithm.equalsIgnoreCase("HMACSHA1"))
        setHashAlgorithm(HMAC_SHA1);
      else if (hashAlgorithm.equalsIgnoreCase("HMACSHA224"))
        setHashAlgorithm(HMAC_SHA224);
      else if (hashAlgorithm.equalsIgnoreCase("HMACSHA256"))
        setHashAlgorithm(HMAC_SHA256);
      else if (hashAlgorithm.equalsIgnoreCase("HMACSHA384"))
        setHashAlgorithm(HMAC_SHA384);
      else if (hashAlgorithm.equalsIgnoreCase("HMACSHA512"))
        setHashAlgorithm(HMAC_SHA512);
      else if (hashAlgorithm.equalsIgnoreCase("HMACMD5"))
        setHashAlgorithm(HMAC_MD5);
      else if (hashAlgorithm.equalsIgnoreCase("HMACRIPEMD160"))
        setHashAlgorithm(HMAC_RIPEMD160);
      else if (hashAlgorithm.equalsIgnoreCase("SHA1"))
        setHashAlgorithm(SHA1);
      else if (hashAlgorithm.equalsIgnoreCase("MD5"))
        setHashAlgorithm(MD5);
      else if (hashAlgorithm.equalsIgnoreCase("MD2"))
        setHashAlgorithm(MD2);
      else
        throw new ProtocolException("The Enum string value '" + hashAlgorithm + "' is invalid.");

    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Gets the Hash iterations to perform for each derived part.
   *
   * @return The Hash iterations to perform for each derived part.
   */
  public int getIterationCount() {
    return engine.getIterations();
  }

  /**
   * Sets the Hash iterations to perform for each derived part.
   *
   * @param iterationCount The Hash iterations to perform for each derived part.
   */
  public void setIterationCount(int iterationCount) {
    try {
      engine.setIterations(iterationCount);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * The derived key.
   *
   * @return A byte array containing the derived key.
   */
  public byte[] getDerivedBytes() {
    return engine.getDerivedKey();
  }

  /**
   * Gets the Hash output size.
   *
   * @return The Hash output size.
   */
  public int getHashSize() {
    return engine.getKeyLength();
  }

  /**
   * Sets the Hash output size.
   *
   * @param hashSize The Hash output size.
   */
  public void setHashSize(int hashSize) {
    try {
      engine.setKeyLength(hashSize);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Gets the salt for the derived key.
   *
   * @return A byte array containing the salt for the derived key.
   */
  public byte[] getSalt() {
    return engine.getPassword();
  }

  /**
   * Sets the salt for the derived key.
   *
   * @param salt A byte array containing the salt for the derived key.
   */
  public void setSalt(byte salt[]) {
    try {
      // The array is cloned so later changes by the caller do not reach the engine; null is passed
      // through as is.
      engine.setPassword((null == salt) ? null : salt.clone());
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the salt for the derived key.
   *
   * @param salt   A byte array containing the salt for the derived key.
   * @param offset Offset before reading the buffer.
   * @param count  Number of bytes to read from buffer.
   */
  public void setSalt(byte salt[], final int offset, final int count) {
    try {
      // Only count bytes starting at offset are copied from the buffer.
      engine.setPassword(ByteUtil.copyRange(salt, offset, count));
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the salt for the derived key.
   *
   * @param salt A string containing the salt for the derived key.
   */
  public void setSalt(String salt) {
    try {
      // The string is converted with the engine's current encoding, so changing the encoding later
      // does not re-encode it.
      engine.setPassword(ByteUtil.toBytes(salt, engine.getEncoding()));
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Gets the password.
   *
   * @return A byte array containing the password.
   */
  public byte[] getPassword() {
    return engine.getSalt();
  }

  /**
   * Sets the password.
   *
   * @param key A byte array containing the password.
   */
  public void setPassword(byte key[]) {
    try {
      // The array is cloned so later changes by the caller do not reach the engine; null is passed
      // through as is.
      engine.setSalt((null == key) ? null : key.clone());
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the password.
   *
   * @param key    A byte array containing the password.
   * @param offset Offset before reading the buffer.
   * @param count  Number of bytes to read from buffer.
   */
  public void setPassword(byte key[], final int offset, final int count) {
    try {
      // Only count bytes starting at offset are copied from the buffer.
      engine.setSalt(ByteUtil.copyRange(key, offset, count));
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the password.
   *
   * @param key A string containing the password.
   */
  public void setPassword(String key) {
    try {
      // The string is converted with the engine's current encoding.
      engine.setSalt(ByteUtil.toBytes(key, engine.getEncoding()));
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Indicates whether to apply HMAC (hashed Message Authentication Code) in the derivation.
   *
   * @return true for the derivation to apply HMAC; false for it not to.
   */
  public boolean isHmacMode() {
    return engine.isKeyReady();
  }

  /**
   * Indicates whether to apply HMAC (hashed Message Authentication Code) in the derivation.
   *
   * @param hmacMode true for the derivation to apply HMAC; false for it not to.
   */
  public void setHmacMode(boolean hmacMode) {
    try {
      engine.setKeyReady(hmacMode);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Gets the Key Derivation Function.
   *
   * @return The Key Derivation Function.
   */
  public int getKeyDerivationAlgorithm() {
    return engine.getKdfType();
  }

  /**
   * Gets the name of the Key Derivation Function.
   *
   * @return The Key Derivation Function name.
   */
  public String getKeyDerivationAlgorithmName() {
    try {
      int i = getKeyDerivationAlgorithm();
      // Only PBKDF1 (0) and PBKDF2 (1) have names; other values end as a ChannelException.
      switch (i) {
        case PBKDF1:
          return "PBKDF1";
        case PBKDF2:
          return "PBKDF2";
        default:
          throw new ProtocolException("The Enum value '" + i + "' is invalid.");
      }
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the Key Derivation Function.
   *
   * @param algorithm The Key Derivation Function.
   */
  public void setKeyDerivationAlgorithm(int algorithm) {
    try {
      engine.setKdfType(algorithm);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Sets the Key Derivation Function by name.
   *
   * @param algorithm The Key Derivation Function name.
   */
  public void setKeyDerivationAlgorithmName(String algorithm) {
    try {
      // Names are matched ignoring case; null or an unknown name ends as a ChannelException.
      if (null == algorithm)
        throw new ProtocolException("The Enum string value can't be null.");

      else if (algorithm.equalsIgnoreCase("PBKDF1"))
        setKeyDerivationAlgorithm(PBKDF1);
      else if (algorithm.equalsIgnoreCase("PBKDF2"))
        setKeyDerivationAlgorithm(PBKDF2);
      else
        throw new ProtocolException("The Enum string value '" + algorithm + "' is invalid.");

    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Passes the given text to the engine's configuration handler.
   *
   * @param name The text to pass
   * @return The engine's result
   */
  public String transformText(String name) {
    try {
      return engine.applyConfigProperty(name);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Derives a key from the current settings.
   */
  public void deriveKey() {
    try {
      // The result is read afterwards through getDerivedBytes.
      engine.deriveKey();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Resets the engine's state.
   */
  public void finish() {
    try {
      engine.reset();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Closes this generator.
   */
  public void close() {
    try {
      // The null check lets close run even if the engine was never created.
      if (null != engine)
        engine.toggleClosed();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  /**
   * Notifies the listener, if any, of a status message.
   *
   * @param type The type of message sent.
   * @param msg  The status message.
   */
  public void notifyStatus(int type, String msg) {
    // With no listener set, status messages are dropped.
    if (null != listener)
      listener.onStatus(type, msg);
  }
}
