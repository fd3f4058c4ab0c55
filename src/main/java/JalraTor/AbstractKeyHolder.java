/*
 * Holds a private/public key pair and a key size for subclasses to fill in, exposes them through
 * getters, and leaves subclasses to report an algorithm id and obtain a KeyFactory.
 */
package JalraTor;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class AbstractKeyHolder {

  protected PrivateKey privateKey = null;

  protected PublicKey publicKey = null;

  protected int keySize = 0;

  public PrivateKey getPrivateKey() {
    return this.privateKey;
  }

  public PublicKey getPublicKey() {
    return this.publicKey;
  }

  public int getKeySize() {
    return this.keySize;
  }

  public abstract int getAlgorithmId();

  /**
   * The FIPS setting replaces any given provider with BCFIPS. Otherwise a null or empty provider
   * falls back to the default provider search. Lookup failures propagate as exceptions.
   */
  protected static KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
    if (SettingsBase.useFipsCompliantApi) {
      provider = "BCFIPS";
    }
    if (provider == null || provider.length() <= 0) {
      return KeyFactory.getInstance(algorithm);
    } else {
      return KeyFactory.getInstance(algorithm, provider);
    }
  }

}
