/*
 * Keyed hasher that passes MD5 and the key to HmacBase and gets its digest from CryptoUtils by
 * algorithm name.
 */
package JalraTor;

class Md5Hasher extends HmacBase {

  public Md5Hasher(byte[] key) throws CryptoException {
    super("MD5", key); //$NON-NLS-1$
  }

  @Override
  protected ByteTransform createDigest(String algID) throws CryptoException {
    return CryptoUtils.getDigest(algID);
  }
}
