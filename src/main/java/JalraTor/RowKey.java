package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * An item: named attributes held in an AttributeMap, where a name may carry a prefix
 * ("prefix:name") and a 1-based index ("name#2"), with the namespaces its prefixes stand for and
 * its child items. Script namespaces extend it and answer getAttribute, setAttribute,
 * getAttributeNames and derive from their own source.
 */
public class RowKey {
    protected String name;
    private AttributeMap attributes;
    private HashMap namespaces = new HashMap();
    private ArrayList children = new ArrayList();
    private boolean structured = false;

    public RowKey() {
        this("", null);
    }

    public RowKey(String name) {
        this(name, null);
    }

    public RowKey(String name, AttributeMap attributes) {
        this.name = name;
        this.attributes = attributes == null ? new AttributeMap() : attributes;
    }

    public String getName() {
        return name;
    }

    /**
     * A copy that holds only the attributes whose names match the pattern.
     */
    public RowKey derive(String pattern, boolean wildcard) {
        RowKey copy = new RowKey(this.name, new AttributeMap(this.attributes.getCaseSensitive()));
        copy.namespaces.putAll(this.namespaces);
        Vector names = getAttributeNames(pattern, wildcard);
        for (int i = 0; i < names.size(); i++) {
            String key = (String) names.elementAt(i);
            copy.attributes.setObject(key, copyValue(this.attributes.getByName(key)));
        }
        return copy;
    }

    public String getAttribute(String key) throws ConnectorException {
        return getAttribute(key, true);
    }

    /**
     * With parseIndex, "name#n" reads the n-th value of name. A name that holds several values
     * must be read with an index.
     */
    public String getAttribute(String key, boolean parseIndex) throws ConnectorException {
        int hash = parseIndex ? indexSuffix(key) : -1;
        if (hash != -1) {
            return getAttributeAt(key.substring(0, hash), parseIndex, Integer.parseInt(key.substring(hash + 1)));
        }
        return (String) this.attributes.getIndexedValue(key, -1);
    }

    public String getValue(String key) throws ConnectorException {
        return getAttribute(key, true);
    }

    public String getValue(String key, boolean parseIndex) throws ConnectorException {
        return getAttribute(key, parseIndex);
    }

    /**
     * The value an attribute name already taken apart names: the n-th value for "name#n", else
     * the value of the name.
     */
    public String getValue(MatchOptions name, boolean parseIndex) throws ConnectorException {
        if (parseIndex && name.index > 0) {
            return getAttributeAt(name.baseName, false, name.index);
        }
        return getAttribute(name.baseName, false);
    }

    public String findAttribute(String key, boolean parseIndex) throws ConnectorException {
        return indexOfAttribute(key) == -1 ? null : getAttribute(key, parseIndex);
    }

    public String getAttributeAt(String key, int index) throws ConnectorException {
        return getAttributeAt(key, true, index);
    }

    public String getAttributeAt(String key, boolean parseIndex, int index) throws ConnectorException {
        if (index < 1) {
            throw new ConnectorException("rsb:item", "Invalid index " + index + " for the attribute '" + key + "'.");
        }
        return (String) this.attributes.getIndexedValue(key, index - 1);
    }

    public int getAttributeCount(String key) throws ConnectorException {
        return getAttributeCount(key, true);
    }

    public int getAttributeCount(String key, boolean parseIndex) throws ConnectorException {
        Vector values = this.attributes.getAllValues(key);
        return values == null ? 0 : values.size();
    }

    public int getValueCount(String key) throws ConnectorException {
        return getAttributeCount(key, true);
    }

    /**
     * A copy of the values of key, or null when it holds none.
     */
    public Vector getValues(String key, boolean parseIndex) {
        Vector values = this.attributes.getAllValues(key);
        return values == null ? null : new Vector(values);
    }

    public int indexOfAttribute(String key) {
        return this.attributes.indexOf(key);
    }

    public String getNameAt(int index) {
        for (Iterator it = this.attributes.getAttributes().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((Integer) entry.getValue()).intValue() == index) {
                return (String) entry.getKey();
            }
        }
        return null;
    }

    public String getValueAt(int subIndex, int index) {
        return this.attributes.getStringAt(index, subIndex);
    }

    public int getValueCountAt(int index) {
        Object value = this.attributes.getValueAt(index);
        if (value instanceof Vector) {
            return ((Vector) value).size();
        }
        return value == null ? 0 : 1;
    }

    /**
     * The name an attribute is stored under, with the prefix that a bare name was found under.
     */
    public String resolveName(String key) {
        int index = this.attributes.indexOf(key);
        return index == -1 ? key : getNameAt(index);
    }

    public Vector getAttributeNames(String pattern) {
        return getAttributeNames(pattern, true);
    }

    /**
     * The names that hold a value, in the order they were added; a null or "*" pattern gives all,
     * and without wildcard the pattern must equal the name.
     */
    public Vector getAttributeNames(String pattern, boolean wildcard) {
        HashMap map = this.attributes.getAttributes();
        String[] ordered = new String[this.attributes.getValues().size()];
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int index = ((Integer) entry.getValue()).intValue();
            if (index < ordered.length && this.attributes.getValueAt(index) != null) {
                ordered[index] = (String) entry.getKey();
            }
        }
        Vector names = new Vector();
        for (int i = 0; i < ordered.length; i++) {
            String key = ordered[i];
            if (key == null) {
                continue;
            }
            if (pattern == null || pattern.equals("*")
                    || (wildcard ? StringUtils3.matches(pattern, key, !this.attributes.getCaseSensitive())
                            : pattern.equalsIgnoreCase(key))) {
                names.add(key);
            }
        }
        return names;
    }

    public Vector getNames(String pattern) {
        return getAttributeNames(pattern, true);
    }

    public Vector getNames(String pattern, boolean wildcard) {
        return getAttributeNames(pattern, wildcard);
    }

    public Vector listNames(String pattern, boolean wildcard) {
        return getAttributeNames(pattern, wildcard);
    }

    public Vector matchNames(String pattern) {
        return getAttributeNames(pattern, true);
    }

    /**
     * Replaces the value of key; "name#n" sets the n-th value of name and keeps the others.
     */
    public void setAttribute(String key, String value) throws ConnectorException {
        int hash = indexSuffix(key);
        if (hash != -1) {
            setAttributeAt(key.substring(0, hash), value, Integer.parseInt(key.substring(hash + 1)) - 1);
        } else {
            this.attributes.setIndexed(key, value, -1);
        }
    }

    public void set(String key, String value) throws ConnectorException {
        setAttribute(key, value);
    }

    public void put(String key, String value) throws ConnectorException {
        setAttribute(key, value);
    }

    public void setValue(String key, String value) throws ConnectorException {
        setAttribute(key, value);
    }

    public void putAttribute(String key, String value) throws ConnectorException {
        setAttribute(key, value);
    }

    /**
     * Sets the value at the 0-based index of key.
     */
    public void setAttributeAt(String key, String value, int index) throws ConnectorException {
        if (index < 0) {
            throw new ConnectorException("rsb:item", "Invalid index " + (index + 1) + " for the attribute '" + key + "'.");
        }
        this.attributes.setIndexed(key, value, index);
    }

    public void putAt(String key, String value, int index) throws ConnectorException {
        if (key.endsWith("#")) {
            key = key.substring(0, key.length() - 1);
        }
        setAttributeAt(key, value, index);
    }

    public void appendAttribute(String key, String value) throws ConnectorException {
        this.attributes.addAttribute(key, value);
    }

    public void setAttributeValues(String key, Vector values) throws ConnectorException {
        this.attributes.setObject(key, values == null ? null : new Vector(values));
    }

    public void setValueAt(int index, String value) {
        this.attributes.setValueAt(value, index);
    }

    /**
     * Sets entry subIndex of the values at slot index, padding the entries before it with nulls.
     */
    public void setIndexedValueAt(int subIndex, String value, int index) throws ConnectorException {
        Object current = this.attributes.getValueAt(index);
        if (subIndex == 0 && !(current instanceof Vector)) {
            this.attributes.bindAttribute(value, index);
            return;
        }
        Vector values;
        if (current instanceof Vector) {
            values = (Vector) current;
        } else {
            values = new Vector();
            values.add(current);
        }
        while (values.size() <= subIndex) {
            values.add(null);
        }
        values.set(subIndex, value);
        this.attributes.setValueAt(values, index);
    }

    public void removeAttribute(String pattern) throws ConnectorException {
        removeAttribute(pattern, null);
    }

    /**
     * A null or "*" pattern with no namespace removes every attribute; otherwise the matching
     * names, limited to the namespace prefix when one is given, lose their values.
     */
    public void removeAttribute(String pattern, String namespace) throws ConnectorException {
        if ((pattern == null || pattern.equals("*")) && namespace == null) {
            this.attributes.setAttributes(new HashMap());
            this.attributes.setValues(new Vector());
            return;
        }
        if (namespace != null && pattern != null && pattern.indexOf(':') == -1) {
            pattern = namespace + ":" + pattern;
        }
        this.attributes.clearValues(getAttributeNames(pattern, true));
    }

    public void copyFrom(RowKey source, boolean overwrite) throws ConnectorException {
        Vector names = source.getAttributeNames(null, true);
        for (int i = 0; i < names.size(); i++) {
            String key = (String) names.elementAt(i);
            if (overwrite || this.attributes.getByName(key) == null) {
                this.attributes.setObject(key, copyValue(source.attributes.getByName(key)));
            }
        }
        for (Iterator it = source.namespaces.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (overwrite || !this.namespaces.containsKey(entry.getKey())) {
                this.namespaces.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void copyAttributes(RowKey source, boolean overwrite) throws ConnectorException {
        copyFrom(source, overwrite);
    }

    /**
     * Adds what source holds and this item lacks; values already set here stay.
     */
    public void merge(RowKey source) throws ConnectorException {
        copyFrom(source, false);
    }

    public void declareNamespace(String prefix, String uri) {
        this.namespaces.put(prefix, uri);
    }

    public String namespaceOf(String prefix) {
        return (String) this.namespaces.get(prefix);
    }

    public String getUri(String prefix) {
        return namespaceOf(prefix);
    }

    /**
     * The declared namespaces, prefix to URI.
     */
    public HashMap getAttributes() {
        return this.namespaces;
    }

    public HashMap asMap() {
        return this.namespaces;
    }

    public boolean isStructured() {
        return structured;
    }

    public void setStructured(boolean structured) {
        this.structured = structured;
    }

    public HashMap getAttributeMap() {
        return this.attributes.getAttributes();
    }

    public void setAttributeMap(HashMap map) {
        this.attributes.setAttributes(map);
    }

    public Vector getAttributeList() {
        return this.attributes.getValues();
    }

    public void setAttributeList(Vector values) {
        this.attributes.setValues(values);
    }

    public ArrayList getChildren() {
        return children;
    }

    private static Object copyValue(Object value) {
        return value instanceof Vector ? new Vector((Vector) value) : value;
    }

    /**
     * The position of a "#n" suffix with n a number, or -1.
     */
    private static int indexSuffix(String key) {
        int hash = key.lastIndexOf('#');
        if (hash <= 0 || hash == key.length() - 1) {
            return -1;
        }
        for (int i = hash + 1; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return -1;
            }
        }
        return hash;
    }
}
