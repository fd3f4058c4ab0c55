package JalraTor;

import java.util.Vector;

/**
 * One object or array of a JSON stream kept as a single value: the JSON text of the container is
 * rebuilt from the stream's events, its members written as they arrive, until the container that
 * opened it closes. Compact objects and arrays are written with no space after ':' and ','.
 */
public class ValueEntry
{
  private String name;
  private boolean compactObjects;
  private boolean compactArrays;
  private StringBuilder text = new StringBuilder();
  private int type = -1;
  /** One entry for each open container: Boolean.TRUE for an object, FALSE for an array. */
  private Vector<Boolean> open = new Vector<Boolean>();
  /** For each open container, whether a member has been written to it. */
  private Vector<Boolean> filled = new Vector<Boolean>();

  public ValueEntry(String name, boolean compactObjects, boolean compactArrays)
  {
    this.name = name;
    this.compactObjects = compactObjects;
    this.compactArrays = compactArrays;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * JsonReader.TYPE_OBJECT or TYPE_ARRAY, for the container the entry holds; -1 before it opens.
   */
  public int getType()
  {
    return this.type;
  }

  /**
   * Whether the container has opened and closed again.
   */
  public boolean isValid()
  {
    return this.type != -1 && this.open.isEmpty();
  }

  /**
   * An array opens, as the member of the name when it stands in an object.
   */
  public void apply(String memberName)
  {
    openContainer(memberName, false);
  }

  /**
   * An object opens, as the member of the name when it stands in an object.
   */
  public void set(String memberName)
  {
    openContainer(memberName, true);
  }

  /**
   * A value closes: its JSON text, as the member of the name when it stands in an object.
   */
  public void bind(String memberName, String value)
  {
    if (this.open.isEmpty())
      return;
    writeMember(memberName);
    this.text.append(value);
  }

  /**
   * The innermost open array closes.
   */
  public void reset()
  {
    closeContainer(false);
  }

  /**
   * The innermost open object closes.
   */
  public void close()
  {
    closeContainer(true);
  }

  public void release()
  {
    this.text.setLength(0);
    this.open.clear();
    this.filled.clear();
    this.type = -1;
  }

  @Override
  public String toString()
  {
    return this.text.toString();
  }

  private void openContainer(String memberName, boolean object)
  {
    if (this.type == -1)
      this.type = object ? JsonReader.TYPE_OBJECT : JsonReader.TYPE_ARRAY;
    else if (this.open.isEmpty())
      return;
    else
      writeMember(memberName);
    this.text.append(object ? '{' : '[');
    this.open.add(Boolean.valueOf(object));
    this.filled.add(Boolean.FALSE);
  }

  private void closeContainer(boolean object)
  {
    int last = this.open.size() - 1;
    if (last < 0 || this.open.get(last).booleanValue() != object)
      return;
    this.text.append(object ? '}' : ']');
    this.open.remove(last);
    this.filled.remove(last);
  }

  private void writeMember(String memberName)
  {
    int last = this.open.size() - 1;
    boolean object = this.open.get(last).booleanValue();
    boolean compact = object ? this.compactObjects : this.compactArrays;
    if (this.filled.get(last).booleanValue())
      this.text.append(compact ? "," : ", ");
    this.filled.set(last, Boolean.TRUE);
    if (object)
      this.text.append(quote(memberName)).append(compact ? ":" : ": ");
  }

  private static String quote(String value)
  {
    StringBuilder quoted = new StringBuilder("\"");
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '"' || c == '\\')
        quoted.append('\\');
      quoted.append(c);
    }
    return quoted.append('"').toString();
  }
}
