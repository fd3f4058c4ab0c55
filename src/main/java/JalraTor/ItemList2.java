/*
 * A list of ElementNode objects backed by an ArrayList, offering add, indexed get and set, size
 * and clear.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

class ItemList2 extends ElementBase {
    private List<ElementNode> items = new ArrayList<>();

    public ItemList2() {
    }

    public void clear() {
        this.items.clear();
    }

    public int size() {
        return this.items.size();
    }

    public void add(ElementNode node) {
        this.items.add(node);
    }

    public ElementNode get(int index) {
        return this.items.get(index);
    }

    /**
     * The node comes before the index here, the reverse of List.set.
     */
    public void set(ElementNode node, int index) {
        this.items.set(index, node);
    }
}
