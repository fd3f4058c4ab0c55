package JalraTor;

/**
 * Base of the entries that a SEF transaction set lists: each carries the name it is known by.
 */
abstract class CursorBase
{
  private String name = "";

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
}
