package JalraTor;

public class MessageDigester
{
  ByteTransform digest = null;

  /**
   * Helper method for getting the SHA1 hash of a piece of data
   * 
   * @param data
   *          The data to hash.
   * @return The SHA1 hash of the data.
   */
  public static byte[] sha1(byte[] data)
  {
    // On any failure the result is an empty array, never null and never an exception.
    byte[] result = new byte[0];
    try {
      result = MessageDigester.hash("sha1", data);
    }
    catch (Exception ex) {
      ;
    }
    return result;
  }

  /**
   * Hash a piece of data.
   * 
   * @param alg
   *          Case insensitive hash algorithm to use.
   * @param data
   *          Data to hash.
   * @return The hashed data.
   * @exception CryptoException
   *              - if the hash algorithm cannot be created for the specified type.
   */
  public static byte[] hash(String alg, byte[] data) throws CryptoException
  {
    // A null or empty algorithm name returns null rather than throwing.
    if (alg == null || alg.length() <= 0)
      return null;
    alg = alg.toUpperCase();
    // Names starting with MD are rejected in FIPS mode after upper-casing, so lower-case input is
    // caught too.
    if (SettingsBase.useFipsCompliantApi && alg.startsWith("MD")) {
      throw new CryptoException("Hash algorithm \"" + alg + "\" is not supported in FIPS compliance mode.");
    }

    return CryptoUtils.computeHash(alg, data);
  }

  /**
   * Create a new message Digester of the specified type.
   * 
   * @param alg
   *          The hash algorithm to use.
   */
  public MessageDigester(String alg) throws CryptoException
  {
    digest = CryptoUtils.createDigest(alg);
    reset();
  }

  /**
   * Reset the digester.
   */
  public void reset()
  {
    try {
      

      digest.reset();
    }
    catch (CryptoException e) {
      // Crypto failures are rethrown as ProtocolException, so callers of these methods see no
      // checked exception.
      throw new ProtocolException(e);
    }
  }

  /**
   * Update the digest with the specified input.
   * 
   * @param input
   *          The array to be updated to the digest.
   */
  public void update(byte[] input)
  {
    try {
      // The input array is also passed as the output argument at offset 0.
      digest.transformInto(input, 0, input.length, input, 0);
    }
    catch (CryptoException e) {
      throw new ProtocolException(e);
    }
  }

  /**
   * Update the digest with the specified input.
   * 
   * @param input
   *          The array to be updated to the digest.
   * @param offset
   *          The offset within the array to add to the digest.
   * @param length
   *          The number of bytes from offset to add to the digest.
   */
  public void update(byte[] input, int offset, int length)
  {
    try {
      digest.transformInto(input, offset, length, input, offset);
    }
    catch (CryptoException e) {
      throw new ProtocolException(e);
    }
  }

  /**
   * Compute the digest.
   * 
   * @return The computed digest.
   */
  public byte[] digest()
  {
    try {
      byte[] empty = new byte[0];
      // An empty final transform finishes the hash before the output is read.
      digest.transform(empty, 0, 0);
      return digest.getOutput();
    }
    catch (CryptoException e) {
      throw new ProtocolException(e);
    }
  }
}
