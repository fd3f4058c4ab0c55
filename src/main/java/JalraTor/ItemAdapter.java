/*
 * Wraps a RowKey as a ResultRow, sending reads straight to the item and passing the autoCreate
 * flag (default true) to key-based lookups. Writes that change attributes check the writable flag
 * first and throw ItemReadOnlyException when it is false. setStructured, setAttributeMap and
 * setAttributeList forward without that check. When a namespace is set, appendAttribute,
 * setAttributeValues, setAttribute and setAttributeAt prefix keys that contain no colon; other
 * calls use the key as given. The adapter takes zero-based indices and turns them into one-based
 * numbers for getAttributeAt and for "#n" key suffixes.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ItemAdapter implements ResultRow {
    /**
     * Stays null until setNamespace receives a non-null value, which also sets namespacePrefix to
     * namespace + ":".
     */
    private String namespace = null;
    private String namespacePrefix = null;

    private RowKey item;

    /**
     * Defaults to false, so the one-argument constructor yields a read-only adapter until
     * setWritable(true) is called.
     */
    private boolean writable = false;
    /**
     * Passed on by getAttribute, getAttributeAt, getAttributeCount and getNames, but not by the
     * index-based readers.
     */
    private boolean autoCreate = true;

    public ItemAdapter(RowKey item) {
        this.item = item;
    }

    public ItemAdapter(RowKey item, boolean writable) {
        this.item = item;
        this.writable = writable;
    }

    public void setAutoCreate(boolean autoCreate) {
        this.autoCreate = autoCreate;
    }

    @Override
    public void appendAttribute(String key, String value) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }

        // Keys that already contain a colon keep their own prefix: with namespace "ns", "title"
        // becomes "ns:title" but "x:title" stays as it is.
        if (namespace != null && key.indexOf(':') == -1) {
            key = namespacePrefix + key;
        }

        item.appendAttribute(key, value);
    }

    @Override
    public void setAttributeValues(String key, Vector values) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }

        if (namespace != null && key.indexOf(":") == -1) {
            key = namespacePrefix + key;
        }

        item.setAttributeValues(key, values);
    }

    /**
     * Goes through removeAttribute with a null key, so it too throws when the adapter is not
     * writable.
     */
    public void clear() throws ConnectorException {
        removeAttribute(null);
    }

    @Override
    public void removeAttribute(String key) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }
        item.removeAttribute(key);
    }

    @Override
    public void copyFrom(ResultRow row) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }

        // Only another ItemAdapter is accepted as a source; its underlying RowKey is what gets
        // copied.
        if (row instanceof ItemAdapter) {
            RowKey sourceItem = ((ItemAdapter) row).getItem();
            if (sourceItem.isStructured() ^ row.isStructured()) {
                throw new ConnectorException("rsb:item", "You can only copy from similar items.");
            }

            // A structured source gives its attribute map and list to the target, and its children
            // are then appended to the target's children list.
            if (sourceItem.isStructured()) {
                item.setAttributeMap(sourceItem.getAttributeMap());
                item.setAttributeList(sourceItem.getAttributeList());

                ArrayList dest = item.getChildren();
                ArrayList src = sourceItem.getChildren();
                // When both items share one children list, appending while reading src.size()
                // would make the list grow with every pass, so the loop runs only for distinct
                // lists.
                if (dest != src) {
                    for (int i = 0; i < src.size(); i++) {
                        dest.add((RowKey) src.get(i));
                    }
                }
            } else {
                item.copyFrom(sourceItem, true);
            }
        } else {
            throw new ConnectorException("rsb:item", "The item specified to copy the values from is not an RSSBus item.");
        }
    }

    @Override
    public int indexOfAttribute(String key) throws ConnectorException {
        return item.indexOfAttribute(key);
    }

    @Override
    public String getAttribute(String key) throws ConnectorException {
        return item.getAttribute(key, autoCreate);
    }

    @Override
    public String getAttributeAt(String key, int index) throws ConnectorException {
        // Callers pass a zero-based index and the item receives index + 1; index 0 asks the item
        // for position 1.
        return item.getAttributeAt(key, autoCreate, (index + 1));
    }

    @Override
    public String getNameAt(int index) throws ConnectorException {
        return item.getNameAt(index);
    }

    @Override
    public String getValueAt(int subIndex, int index) throws ConnectorException {
        return item.getValueAt(subIndex, index);
    }

    @Override
    public int getAttributeCount(String key) throws ConnectorException {
        return item.getAttributeCount(key, autoCreate);
    }

    @Override
    public int getValueCountAt(int index) throws ConnectorException {
        return item.getValueCountAt(index);
    }

    public RowKey getItem() {
        return item;
    }

    @Override
    public String resolveName(String key) {
        return item.resolveName(key);
    }

    public boolean isWritable() {
        return writable;
    }

    @Override
    public String[] getAllNames() {
        return getNames(null);
    }

    @Override
    public String[] getNames(String key) {
        // Each element of the item's name vector is cast to String, so a non-String element would
        // throw ClassCastException; getAllNames is this call with a null key.
        Vector temp = item.getNames(key, autoCreate);
        String[] keys = new String[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            keys[i] = (String) temp.elementAt(i);
        }
        return keys;
    }

    @Override
    public void setAttribute(String key, String value) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }

        if (namespace != null && key.indexOf(':') == -1) {
            key = namespacePrefix + key;
        }

        item.setAttribute(key, value);
    }

    @Override
    public void setAttributeAt(String key, String value, int index) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }

        if (namespace != null && key.indexOf(':') == -1) {
            key = namespacePrefix + key;
        }

        // Structured items take the zero-based index unchanged. Unstructured items store the value
        // under a suffixed key instead: key "tag" with index 0 becomes "tag#1".
        if (item.isStructured()) {
            item.setAttributeAt(key, value, index);
        } else {
            item.setAttribute(key + "#" + (index + 1), value);
        }
    }

    @Override
    public void setValueAt(int index, String value) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }
        item.setValueAt(index, value);
    }

    @Override
    public void setIndexedValueAt(int subIndex, String value, int index) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }
        item.setIndexedValueAt(subIndex, value, index);
    }

    /**
     * A null argument is ignored, so once a namespace has been set it cannot be cleared through
     * this method.
     */
    public void setNamespace(String namespace) {
        if (namespace != null) {
            this.namespace = namespace;
            this.namespacePrefix = namespace + ":";
        }
    }

    public void setItem(RowKey item) {
        this.item = item;
    }

    /**
     * Unlike setAttribute, this applies no namespace prefix to the key.
     */
    @Override
    public void putAttribute(String key, String value) throws ConnectorException {
        if (!writable) {
            throw new ItemReadOnlyException();
        }

        item.putAttribute(key, value);
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public String toString() {
        // Builds an HTML-style table with one row per value. An exception while reading a key
        // drops that key's remaining rows but not the other keys.
        String out = "<table>";
        String[] keys = getAllNames();
        for (int i = 0; i < keys.length; i++) {
            try {
                int cnt = getAttributeCount(keys[i]);
                for (int j = 0; j < cnt; j++) {
                    String pKey = keys[i];
                    // The "#n" suffix appears only when a key has more than one value; a count of
                    // 2 gives "a#1" and "a#2", while a single value prints as "a".
                    if (cnt > 1) {
                        pKey += "#" + (j + 1);
                    }

                    String v = getAttributeAt(keys[i], j);
                    out += "<tr>";
                    out += "<td>" + pKey + "</td>";
                    out += "<td>" + v + "</td>";
                    out += "</tr>";
                }
            } catch (Exception ex) {
                // nothing to worry about
            }
        }
        out += "</table>";

        return out;
    }

    /**
     * These structural setters forward without the writable check that the attribute writers use.
     */
    @Override
    public void setStructured(boolean value) {
        item.setStructured(value);
    }

    @Override
    public boolean isStructured() {
        return item.isStructured();
    }

    @Override
    public HashMap getAttributeMap() throws ConnectorException {
        return item.getAttributeMap();
    }

    @Override
    public void setAttributeMap(HashMap m) throws ConnectorException {
        item.setAttributeMap(m);
    }

    @Override
    public Vector getAttributeList() throws ConnectorException {
        return item.getAttributeList();
    }

    @Override
    public void setAttributeList(Vector v) throws ConnectorException {
        item.setAttributeList(v);
    }
}
