/*
 * Schema symbol table with a kind, name and namespace. It stores SchemaElement entries in two
 * name-keyed maps, named Vector lists in a third, and segments in an ordered child list, with all
 * map access done through MapUtil.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

class SymbolTable extends ElementBase {
  private int kind;
  private String name;
  private String namespace;
  /**
   * Raw Hashtables: lookups cast values back to SchemaElement or Vector, so each map must hold
   * only the type its getter casts to.
   */
  private Hashtable elementsByName = new Hashtable();
  private Hashtable elementsByKey = new Hashtable();
  private Hashtable listsByName = new Hashtable();
  /**
   * Keeps insertion order and allows the same element more than once, unlike the name-keyed maps.
   */
  private Vector children = new Vector();

  public int getKind() {
    return kind;
  }

  public void setKind(int kind) {
    this.kind = kind;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public void addDefinition(SchemaElement element) {
    MapUtil.put(elementsByName, element.getName(), element);
  }

  public SchemaElement findByName(String name) {
    return (SchemaElement) MapUtil.get(elementsByName, name);
  }

  /**
   * Key registrations use the entry's name as the key, the same value addDefinition uses.
   */
  public void registerByKey(SchemaElement element) {
    MapUtil.put(elementsByKey, element.getName(), element);
  }

  public SchemaElement findByKey(String key) {
    return (SchemaElement) MapUtil.get(elementsByKey, key);
  }

  public void putList(String name, Vector list) {
    MapUtil.put(listsByName, name, list);
  }

  public Vector getList(String name) {
    return (Vector) MapUtil.get(listsByName, name);
  }

  public Vector getChildren() {
    // Returns the live Vector rather than a copy, so changes made by callers alter the table.
    return children;
  }

  public void addSegment(SchemaElement sym) {
    children.add(sym);
  }
}
