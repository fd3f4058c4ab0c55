package JalraTor;

/**
 * Encodes its stored content as a tagged value with tag 3.
 */
class DerSet extends BerElement
{
  public DerSet()
  {
    this.expectedTag = 3;
  }

  public DerSet(byte[] byteData) { this.expectedTag = 3;
    this.content = byteData; }


  @Override public void encodeTo(DerWriter writer)
    throws ProtocolException
  {
    writer.write(this.content, this.expectedTag);
  }
}
