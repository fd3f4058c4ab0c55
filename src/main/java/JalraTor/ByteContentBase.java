package JalraTor;

/**
 * Base for transforms that hold content bytes.
 */
abstract class ByteContentBase extends ByteTransform
{

  /**
   * The content bytes
   */
  protected byte[] content = new byte[0];

  /**
   * Store a copy of the given content.
   * 
   * @param msg
   *          the content bytes
   */
  public void setContent(byte[] msg) throws CryptoException
  {
    // Stores a copy so later changes to the caller's array do not reach the content.
    this.content = msg.clone();
  }

}
