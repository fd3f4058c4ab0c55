/*
 * A key made of two text values and a count, compared by value over all three. Equal keys hash the
 * same, so it can serve as a map or set key.
 */
package JalraTor;

public class ConnectionKey extends ElementBase
{
  private TextBuffer first = new TextBuffer();
  private TextBuffer second = new TextBuffer();
  /**
   * The first two constructors set the count to 2; only the three-argument constructor or setCount
   * gives another value.
   */
  private int count = 0;

  public ConnectionKey()
  {
    super();
    this.count = 2;
  }

  public ConnectionKey(String first, String second)
  {
    super();
    this.first.setValue(first);
    this.second.setValue(second);
    this.count = 2;
  }

  public ConnectionKey(String first, String second, int count)
  {
    super();
    this.first.setValue(first);
    this.second.setValue(second);
    this.count = count;
  }

  public String getFirst()
  {
    return this.first.getValue();
  }

  public void setFirst(String value)
  {
    this.first.setValue(value);
  }

  public String getSecond()
  {
    return this.second.getValue();
  }

  public void setSecond(String value)
  {
    this.second.setValue(value);
  }

  public int getCount()
  {
    return this.count;
  }

  public void setCount(int value)
  {
    this.count = value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ConnectionKey)
    {
      ConnectionKey key = (ConnectionKey)obj;
      // Compares the content of both texts and the count; for any object that is not a
      // ConnectionKey, the base class equality decides.
      return (key.first.contentEquals(this.first.getContent()) && key.second.contentEquals(this.second.getContent()) && key.count == this.count);
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() 
  {
    // The hash comes from first, second and count, so keys that are equal here hash the same.
    return java.util.Objects.hash(this.first.getValue(), this.second.getValue(), this.count);
  }
}
