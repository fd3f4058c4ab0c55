/*
 * Holds a single public, initially empty, untyped Vector of items.
 */
package JalraTor;

import java.util.Vector;

class ItemList {

    public Vector items;

    public ItemList() {
        this.items = new Vector();
    }

}
