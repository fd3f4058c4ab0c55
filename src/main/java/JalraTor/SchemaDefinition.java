package JalraTor;

import java.util.Vector;

/**
 * A transaction set of a SEF file: its id and its segment references and groups, in order.
 */
class SchemaDefinition
{
  private String name;
  private Vector children = new Vector();

  public SchemaDefinition(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public Vector getChildren()
  {
    return children;
  }
}
