package JalraTor;

class DefaultTypeInfo
  extends BerElement
{
  public DefaultTypeInfo()
  {
    // Type code 22 is fixed at construction for this codec.
    this.expectedTag = 22;
  }
}
