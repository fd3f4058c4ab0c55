package JalraTor;

/**
 * A simple data element of a SEF file's .ELMS section, such as 353=ID,2,2: type code, minimum and
 * maximum length.
 */
class ElementDef
{
  private String id;
  private String typeCode;
  private int minLength;
  private int maxLength;

  public ElementDef(String id, String typeCode, int minLength, int maxLength)
  {
    this.id = id;
    this.typeCode = typeCode;
    this.minLength = minLength;
    this.maxLength = maxLength;
  }

  public String getId()
  {
    return id;
  }

  public String getTypeCode()
  {
    return typeCode;
  }

  public int getMinLength()
  {
    return minLength;
  }

  public int getMaxLength()
  {
    return maxLength;
  }
}
