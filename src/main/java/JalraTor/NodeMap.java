package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.LinkedHashMap;

/**
 * The values a pivot aggregation gathers for one group, kept under the selector of each property
 * name in the order the names first appear; the column info describes those values.
 */
class NodeMap {
    private final ColumnInfo columnInfo;
    private final LinkedHashMap<NodeSelector, ItemContainer2> valuesByName = new LinkedHashMap<NodeSelector, ItemContainer2>();

    public NodeMap(ColumnInfo columnInfo) {
        this.columnInfo = columnInfo;
    }

    /**
     * Null when nothing was stored under the selector.
     */
    public ItemContainer2 lookup(NodeSelector name) {
        return valuesByName.get(name);
    }

    public void store(NodeSelector name, ItemContainer2 values) {
        valuesByName.put(name, values);
    }
}
