package JalraTor;

/**
 * Base of the groups that a SEF transaction set holds: a name and the kind of entry.
 */
abstract class ParseElement
{
  private String name = "";
  private int kind;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setKind(int kind)
  {
    this.kind = kind;
  }
}
