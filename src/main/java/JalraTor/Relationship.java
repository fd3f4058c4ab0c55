/*
 * A named link to a schema.table with a kind, starred or plain, and a marked flag. parse reads
 * "|"-separated text such as "*@name(schema.table)", and format writes it back.
 */
package JalraTor;

import java.util.Vector;

public class Relationship
{
  /**
   * Starred is 0 and the default kind, so a new Relationship prints with a leading "*".
   */
  public static final int KIND_STARRED = 0;
  public static final int KIND_PLAIN = 1;

  public String name = "";
  public int kind = 0;
  public boolean marked = false;
  public String comment = "";
  public String schema = "";
  public String table = "";
  public ResultRow target;

  public Relationship()
  {
    super();
  }

  @Override
  public String toString()
  {
    StringBuilder text;
    text = new StringBuilder();
    if (this.kind == KIND_STARRED)
    {
      text.append("*");
    }
    if (this.marked)
    {
      text.append("@");
    }
    text.append(this.name).append("(");
    text.append(this.schema).append(".").append(this.table);
    text.append(")");
    return text.toString();
  }

  public static Vector<Relationship> parse(String text) throws ConnectorException
  {
    if (StringUtils3.isNullOrEmpty(text))
    {
      // Null or empty text throws, while text that splits into nothing returns null below.
      throw new ConnectorException("Parse", "The relationship can not be empty");
    }

    String[] relationships = StringUtils3.split(text, true, "|");
    if (relationships == null || relationships.length <= 0)
    {
      return null;
    }

    Vector<Relationship> values = new Vector<>();
    for (String relationship : relationships)
    {
      int left = relationship.indexOf("(");
      int right = relationship.indexOf(")");
      // An entry is skipped silently when "(" is missing or first, leaving no name, or when no ")"
      // follows it.
      if (left <= 0 || right <= left)
      {
        continue;
      }

      Relationship value = new Relationship();
      int kind;
      String name;
      // For "*@orders(sales.Order)": starred, marked, name "orders", schema "sales", table
      // "Order"; the "@" is looked for only after any "*" is removed.
      if (relationship.startsWith("*"))
      {
        kind = KIND_STARRED;
        name = relationship.substring(1, left);
      }
      else
      {
        kind = KIND_PLAIN;
        name = relationship.substring(0, left);
      }
      if (name.startsWith("@"))
      {
        value.marked = true;
        name = name.substring(1);
      }
      value.name = name;
      value.kind = kind;

      String path = relationship.substring(left + 1, right);
      if (!StringUtils3.isNullOrEmpty(path))
      {
        String[] parts = StringUtils3.split(path, true, ".");
        // Only a path of exactly two dot-separated parts sets schema and table; otherwise both
        // stay "".
        if (parts.length == 2)
        {
          value.schema = parts[0];
          value.table = parts[1];
        }
      }
      values.add(value);
    }
    return values;
  }

  public static String format(Vector<Relationship> relationships)
  {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; relationships != null && relationships.size() > i; ++i)
    {
      if (i > 0)
      {
        buf.append(" | ");
      }
      Relationship relationship = relationships.get(i);
      // Unlike toString, this writes no "@", so the marked flag is lost when formatted text is
      // parsed again.
      if (relationship.kind == KIND_STARRED)
      {
        buf.append("*");
      }
      buf.append(relationship.name).append("(");
      buf.append(relationship.schema).append(".").append(relationship.table);
      buf.append(")");
    }
    return buf.toString();
  }
}
