/*
 * ListBase whose items are cast to ElementEntry when they are read.
 */
package JalraTor;

class ElementList extends ListBase {
   public ElementEntry getItem(int index) {
      return (ElementEntry)this.items.get(index);
   }
}
