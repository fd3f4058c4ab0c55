/*
 * Typed view of an ObjectList whose entries are SegmentTable objects.
 */
package JalraTor;

class ItemList4 extends ObjectList {
  public SegmentTable getItem(int ii) {
    return (SegmentTable) items.get(ii);
  }
}
