package JalraTor;

import java.util.Vector;

/**
 * A composite of a SEF file's .COMS section: its member element references, syntax rules and
 * the usage masks that segment references select by number.
 */
class CompositeDef
{
  private String id;
  private Vector elements = new Vector();
  private Vector rules = new Vector();
  private Vector structures = new Vector();

  public CompositeDef(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }

  public Vector getElements()
  {
    return elements;
  }

  public Vector getRules()
  {
    return rules;
  }

  public Vector getStructures()
  {
    return structures;
  }
}
