package JalraTor;

/**
 * Encodes its stored content as a tagged value with tag 3.
 */
class DerSet extends Record
{
  public DerSet()
  {
    this.expectedTag = 3;
  }

  public DerSet(byte[] byteData) { this.expectedTag = 3;
    this.content = byteData; }


  @Override public void encodeTo(DataWriter writer)
    throws ProtocolException
  {
    writer.writeTagged(this.content, this.expectedTag);
  }
}
