package JalraTor;

import java.util.Vector;

/**
 * Holds a name and an ordered list of items; reset restores an empty name and a new empty list.
 */
class TrustService {
  
  private String name;
  private Vector items;

  /**
   * Initializes a new list of values.
   */
  public TrustService() {
    reset();
  }
  
  /** Resets the value list to its initial state. */
  public void reset() {
    this.name = "";
    // A new Vector is created rather than cleared, so a list held elsewhere keeps its old items.
    this.items = new Vector();
  }
  
  /**
   * The name for this list of values.
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * This adds a new item to the list of values.
   * @param item A new item to add.
   */
  public void addCertificate(Certificate2 item) {
    items.add(item);
  }
  
}
