/*
 * Holds one row of named, multi-valued string attributes in a Hashtable keyed by lower-cased name,
 * with a Vector of values for each name. Getters and setters lower-case the name first, so lookups
 * ignore case. setAttribute writes slot 0, and appendAttribute writes one past the end. copyFrom
 * replaces all contents with copies of another item's lists. Child items, structured mode,
 * attribute maps and lists, and index-based access are unsupported: those members throw
 * ConnectorException or return null.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class InMemoryDataItem implements ResultRow {
    // Values per lower-cased name
    private Hashtable<String, Vector<String>> items = new Hashtable<>();

    @Override
    public String resolveName(String key) {
        // Returns null for any key.
        return null;
    }

    @Override
    public void putAttribute(String name, String value) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public String getAttribute(String key) throws ConnectorException {
        return this.getAttributeAt(key, 0);
    }

    @Override
    public String getAttributeAt(String name, int index) throws ConnectorException {
        // A missing or empty list yields the empty string; on a non-empty list, an index beyond
        // its end makes Vector.get throw ArrayIndexOutOfBoundsException.
        name = name.toLowerCase();
        if (this.items.containsKey(name)) {
            Vector vector = this.items.get(name);
            if (vector != null && vector.size() > 0) {
                return (String) vector.get(index);
            }
        }
        return "";
    }

    @Override
    public int getAttributeCount(String name) throws ConnectorException {
        // Returns the number of values held under this name.
        Vector<String> vector = this.items.get(name.toLowerCase());
        return vector == null ? 0 : vector.size();
    }

    @Override
    public String[] getAllNames() {
        return this.getNames("");
    }

    @Override
    public String[] getNames(String prefix) {
        // Returns every stored name, already lower-cased, whatever the prefix, in the Hashtable's
        // enumeration order, which is unspecified.
        Vector<String> keys = new Vector<String>();
        Enumeration<String> keyEnum = this.items.keys();
        while (keyEnum.hasMoreElements()) {
            keys.add(keyEnum.nextElement());
        }
        return keys.toArray(new String[0]);
    }

    @Override
    public void setAttribute(String name, String value) throws ConnectorException {
        // Overwrites the first value, or adds one if the name has no values yet.
        this.setAttributeAt(name, value, 0);
    }

    @Override
    public void appendAttribute(String name, String value) throws ConnectorException {
        // The index is one past the end of this name's list, so the value is appended.
        this.setAttributeAt(name, value, this.getAttributeCount(name));
    }

    @Override
    public void setAttributeAt(String name, String value, int index) throws ConnectorException {
        name = name.toLowerCase();
        Vector<String> vector = null;
        // The list for a name is created on first write.
        if (this.items.containsKey(name)) {
            vector = this.items.get(name);
        }
        if (vector == null) {
            vector = new Vector<String>();
            this.items.put(name, vector);
        }
        // Replace an existing slot, otherwise append
        if (index > -1 && index < vector.size()) {
            // With list [a, b], index 1 turns b into x, while index 2, 5 or -1 all append to give
            // [a, b, x].
            vector.set(index, value);
        } else {
            vector.add(value);
        }
    }

    @Override
    public void setValueAt(int index, String name) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public void setIndexedValueAt(int sourceIndex, String targetParentName, int targetIndex) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public void removeAttribute(String name) throws ConnectorException {
        // Drops only the given name.
        this.items.remove(name.toLowerCase());
    }

    @Override
    public void copyFrom(ResultRow source) throws ConnectorException {
        // Contents are cleared before the cast, so a source of another ResultRow type leaves this
        // item empty and throws ClassCastException; a null source just leaves it empty.
        this.items.clear();
        InMemoryDataItem sourceItem = (InMemoryDataItem) source;
        if (sourceItem != null) {
            Enumeration<String> keyEnum = sourceItem.items.keys();
            while (keyEnum.hasMoreElements()) {
                String key = keyEnum.nextElement();
                Vector<String> vector = sourceItem.items.get(key);
                // Each list is copied into a new Vector, so later changes to either item's lists
                // don't reach the other; the strings themselves are shared.
                this.items.put(key, new Vector<String>(vector));
            }
        }
    }

    /**
     * Ignored; isStructured always reports false.
     */
    @Override
    public void setStructured(boolean flag) {
    }

    @Override
    public boolean isStructured() {
        return false;
    }

    @Override
    public HashMap getAttributeMap() throws ConnectorException {
        // No map is kept, so callers get null.
        return null;
    }

    @Override
    public void setAttributeMap(HashMap map) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public Vector getAttributeList() throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public void setAttributeList(Vector v) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public void setAttributeValues(String name, Vector v) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public int indexOfAttribute(String name) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public String getNameAt(int index) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public String getValueAt(int start, int end) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    @Override
    public int getValueCountAt(int index) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    /**
     * listNames and listFor return null rather than anything from items.
     */
    public String[] listNames() {
        return null;
    }

    public String[] listFor(String name) {
        return null;
    }

    /**
     * Child items are not supported; every child method here throws ConnectorException.
     */
    public ResultRow getChild(String name) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    public ResultRow getChildAt(String name, int index) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    public int countOf(String name) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    public void setChild(String name, ResultRow item) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    public void setChildAt(String name, ResultRow item, int index) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }

    public void removeChild(String name) throws ConnectorException {
        throw new ConnectorException("MySqlDataItem", "Not supported.");
    }
}
