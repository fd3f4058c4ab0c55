package JalraTor;

import java.util.Vector;

/**
 * Named holder of keys, objects and strings. The getters return the live Vectors, so callers can
 * change them directly.
 */
class QueryInfo extends ElementBase{
  private String name = "";
  private Vector keys = new Vector();
  private Vector objects = new Vector();
  private Vector strings = new Vector();

  /**
   * Creates an <code>QueryInfo</code> instance.
   */
  public QueryInfo() {
  }

  /**
   * The name is stored as given. A null argument replaces the "" default with null.
   */
  public QueryInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Vector getKeys() {
    return keys;
  }

  public Vector getObjects() {
    return objects;
  }

  public Vector getStrings() {
    return strings;
  }

  /**
   * Appends o to this <code>QueryInfo</code>'s <code>objects</code>.
   */
  public void addObject(QueryObject o) {
    objects.add(o);
  }

  /**
   * Appends s to this <code>QueryInfo</code>'s <code>strings</code>.
   */
  public void addString(String s) {
    strings.add(s);
  }
}
