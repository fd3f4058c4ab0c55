package JalraTor;

class DefaultTypeInfo
  extends HeaderCodec
{
  public DefaultTypeInfo()
  {
    // Type code 22 is fixed at construction for this codec.
    this.typeCode = 22;
  }
}
