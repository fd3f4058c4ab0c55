package JalraTor;

/**
 * An element of tag 12, encoded by writing its content under that tag.
 */
class FixedWidthField extends BerElement
{
  public FixedWidthField()
  {
    this.expectedTag = 12;
  }

  @Override
  public void encodeTo(DerWriter out) throws ProtocolException
  {
    out.write(this.content, this.expectedTag);
  }
}
