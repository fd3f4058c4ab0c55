package JalraTor;

import java.util.Vector;

/**
 * Named holder of keys, objects and strings. The getters return the live Vectors, so callers can
 * change them directly.
 */
class CompositeDef extends ElementBase{
  private String name = "";
  private Vector keys = new Vector();
  private Vector objects = new Vector();
  private Vector strings = new Vector();

  /**
   * Creates an <code>CompositeDef</code> instance.
   */
  public CompositeDef() {
  }

  /**
   * The name is stored as given. A null argument replaces the "" default with null.
   */
  public CompositeDef(String name) {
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
   * Appends o to this <code>CompositeDef</code>'s <code>objects</code>.
   */
  public void addObject(ElementRef o) {
    objects.add(o);
  }

  /**
   * Appends s to this <code>CompositeDef</code>'s <code>strings</code>.
   */
  public void addString(String s) {
    strings.add(s);
  }
}
