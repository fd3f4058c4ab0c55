package JalraTor;

public abstract class AbstractKeyParameters {

  /**
   * The selected key size.
   */
  protected int keySize;

  /**
   * The key sizes that are accepted.
   */
  protected KeySize[] keySchedule;

  public void setKeySize(int newKeySize) throws
      CryptoException {
    // keySize is assigned only after the size passes the check against keySchedule.
    if (!KeySize.isLegal(keySchedule, newKeySize)) {
      throw KeySize.invalidSize(keySchedule);
    }
    keySize = newKeySize;
  }
}
