/*
 * Holds a named group of SchemaNode entries, plus a description and a separate extras vector.
 * Entries keep insertion order and are read back by index. setExtras replaces the extras vector as
 * a whole.
 */
package JalraTor;

import java.util.Vector;

class NamedGroup extends ElementBase {
    
  private String name = "";
  private String description = "";
  /**
   * Raw Vector filled only by addEntry, so the cast in getEntry always holds.
   */
  private Vector entries = new Vector();  
  private Vector extras = new Vector();

  public NamedGroup() {
  }
  
  public NamedGroup(String name) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public int entryCount() {
    return entries.size();
  }
  
  public SchemaNode getEntry(int index) {
    return (SchemaNode)entries.get(index);
  }
  
  public void addEntry(SchemaNode entry) {
    entries.add(entry);
  }
      
  /**
   * Keeps the caller's vector itself. Null is accepted and is then returned by getExtras.
   */
  public void setExtras(Vector extras) {
    this.extras = extras;
  }

  public Vector getExtras() {
    return extras;
  }
  
}
