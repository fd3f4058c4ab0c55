/*
 * DER element whose encoding writes its content bytes under tag 12.
 */
package JalraTor;

class DerUtf8String extends BerElement
{
  public DerUtf8String()
  {
    this.expectedTag = 12;
  }

  @Override
  public void encodeTo(DerWriter out) throws ProtocolException
  {
    out.write(this.content, this.expectedTag);
  }
}
