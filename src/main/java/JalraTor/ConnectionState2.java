/*
 * Mutable holder for an object's metadata, with its text kept in TextBuffer fields and a start and
 * end position kept as longs; reset puts every field back to its empty state, and the constructor
 * calls it so a new instance starts that way.
 */
package JalraTor;

public class ConnectionState2 implements Cloneable {
  /**
   * Uses -1 for both positions as the unset marker and clears all six buffers, so one instance can
   * be reused.
   */
  public void reset() {
    this.start = -1L;
    this.end = -1L;
    this.name.clear();
    this.label.clear();
    this.owner.clear();
    this.schema.clear();
    this.catalog.clear();
    this.remarks.clear();
  }
  


  private long start;

  private long end;

  private TextBuffer name = new TextBuffer();
  
  private TextBuffer label = new TextBuffer();
  
  private TextBuffer owner = new TextBuffer();
  
  private TextBuffer schema = new TextBuffer();
  
  private TextBuffer catalog = new TextBuffer();
  
  private TextBuffer remarks = new TextBuffer();
  
  public ConnectionState2() {
    reset();
  }
  
  public String getName() {
    return this.name.getValue();
  }
  
  public void setName(String name) {
    this.name.setValue(name);
  }
  
  public String getLabel() {
    return this.label.getValue();
  }
  
  public void setLabel(String label) {
    this.label.setValue(label);
  }
  
  public void setOwner(String owner) {
    this.owner.setValue(owner);
  }
  
  public String getSchema() {
    return this.schema.getValue();
  }
  
  public void setSchema(String schema) {
    this.schema.setValue(schema);
  }
  
  public void setCatalog(String catalog) {
    this.catalog.setValue(catalog);
  }
  
  public void setRemarks(String remarks) {
    this.remarks.setValue(remarks);
  }
  
  public void setStart(long start) {
    this.start = start;
  }
  
  public void setEnd(long end) {
    this.end = end;
  }
  
  /**
   * Object.clone copies shallowly, so the copy shares the same TextBuffer instances and setting a
   * name on one changes the other.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
