/*
 * Bit-string element with tag 3; its encoding hands the raw content bytes and the tag straight to
 * the writer.
 */
package JalraTor;

class DerBitString extends BerElement
{
  public DerBitString()
  {
    this.expectedTag = 3;
  }

  public DerBitString(byte[] byteData) { this.expectedTag = 3;
    this.content = byteData; }


  @Override public void encodeTo(DerWriter writer)
    throws ProtocolException
  {
    writer.write(this.content, this.expectedTag);
  }
}
