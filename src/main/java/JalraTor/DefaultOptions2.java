/*
 * Creates a packet that calls initWithFlag(2, 2, false) and sets depth 3.
 */
package JalraTor;

class DefaultOptions2 extends AbstractEncryptedPacket
  {
  public DefaultOptions2()
    {
    super();
    initWithFlag(2, 2, false);
    depth = 3;
    }
  }
