/*
 * Holds a mutable, named and typed group of schema entries, where items are read by position and
 * looked up by name through a separately supplied table.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

class ColumnSet extends ElementBase {
    private String name = "";
    private String type = "";
    private Vector items = new Vector<>();
    private Hashtable lookup;

    public ColumnSet() {
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JsonSchemaEntry getItem(int index) {
        // Elements are cast to JsonSchemaEntry, so the vector given to setItems must hold only
        // that type.
        return (JsonSchemaEntry)this.items.get(index);
    }

    public int size() {
        return this.items.size();
    }

    public void setItems(Vector items) {
        this.items = items;
    }

    public void setLookup(Hashtable lookup) {
        this.lookup = lookup;
    }

    public NamedGroup findItem(String name) {
        // lookup stays null until setLookup is called, and matches are cast to NamedGroup.
        return (NamedGroup)MapUtil.get(this.lookup, name);
    }
}
