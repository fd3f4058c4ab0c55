package JalraTor;

/**
 * A reference from a segment or composite to an element or composite, such as [!353@2;1:3,M]:
 * usage mark, id, ordinal, length override (-1 where none is given), scale and requirement.
 */
class ElementRef
{
  private String id;
  private int ordinal;
  private int usage;
  private char qualifier;
  private int minLength = -1;
  private int maxLength = -1;
  private int scale = 0;
  private int repeat = 1;

  public ElementRef(String id, int ordinal)
  {
    this.id = id;
    this.ordinal = ordinal;
  }

  public String getId()
  {
    return id;
  }

  public int getOrdinal()
  {
    return ordinal;
  }

  public void setOrdinal(int ordinal)
  {
    this.ordinal = ordinal;
  }

  /**
   * The usage mark as its character code ('!' is 33), or 0 where there is none.
   */
  public int getUsage()
  {
    return usage;
  }

  public void setUsage(int usage)
  {
    this.usage = usage;
  }

  /**
   * The requirement designator (M, O, C, X), or 0 where there is none.
   */
  public char getQualifier()
  {
    return qualifier;
  }

  public void setQualifier(char qualifier)
  {
    this.qualifier = qualifier;
  }

  public int getMinLength()
  {
    return minLength;
  }

  public int getMaxLength()
  {
    return maxLength;
  }

  public void setLength(int minLength, int maxLength)
  {
    this.minLength = minLength;
    this.maxLength = maxLength;
  }

  public int getScale()
  {
    return scale;
  }

  public void setScale(int scale)
  {
    this.scale = scale;
  }

  public int getRepeat()
  {
    return repeat;
  }

  public void setRepeat(int repeat)
  {
    this.repeat = repeat;
  }
}
