/*
 * Stores named attributes as ordered lists of string values in a map, where a name may carry an
 * index suffix that StringUtils3.parseAttributeName turns into a base key, an index and
 * meta/indexed flags. setAttribute and addValue go through that parser, while putValue, putValues
 * and appendValue write raw keys as given. Reads of a bare name fall back to the registered
 * namespace prefixes when the exact key is missing. copy and merge give the target fresh Vectors
 * per key, and collectMatching reports which keys fit a prefix and name pattern.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class AttributeItem {

    /**
     * Maps each attribute key to a Vector of its values in order; position n-1 holds the value
     * addressed by an index of n in setAttribute.
     */
    private HashMap attributes = new HashMap();
    /**
     * Namespace prefixes that getValues tries in list order for bare names; getNamespaces creates
     * the Vector lazily.
     */
    private Vector namespaces = null;
    /**
     * Passed to parseAttributeName on every setAttribute and addValue call, and compared by merge
     * to decide how values are carried over.
     */
    private boolean caseSensitive = false;

    public AttributeItem(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Returns null for null input; otherwise builds an item with the same case setting and a new
     * Vector per key, so later edits to one item's lists don't reach the other. Namespaces are not
     * carried over.
     */
    public static AttributeItem copy(AttributeItem source) throws ConnectorException {
        if (source == null) {
            return null;
        } else {
            AttributeItem copy = new AttributeItem(source.isCaseSensitive());
            Enumeration keys = StringUtils3.keysOf(source.attributes);

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Vector values = (Vector) source.attributes.get(key);
                values = new Vector(values);
                copy.putValues(key, values);
            }

            return copy;
        }
    }

    /**
     * When both items share a case setting, each source list replaces the same key here wholesale.
     * Otherwise each value is written through setAttribute as key#1, key#2 and so on, with quiet
     * set so a name the parser rejects is skipped: key "x" with values [a, b] becomes
     * setAttribute("x#1", "a") then setAttribute("x#2", "b").
     */
    public void merge(AttributeItem source) throws ConnectorException {
        if (source == null) {
            return;
        }
        Enumeration keys = StringUtils3.keysOf(source.attributes);

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Vector values = new Vector((Vector) source.attributes.get(key));
            if (source.isCaseSensitive() == this.isCaseSensitive()) {
                this.putValues(key, values);
            } else {
                for (int i = 0; i < values.size(); ++i) {
                    this.setAttribute(key + "#" + (i + 1), (String) values.elementAt(i), true);
                }
            }
        }

    }

    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    /**
     * Turning case sensitivity on is always accepted; turning it off throws once the map holds any
     * attribute, while an empty map accepts either change.
     */
    public void setCaseSensitive(boolean caseSensitive) throws ConnectorException {
        if (!caseSensitive && this.attributes.size() > 0) {
            throw new ConnectorException("RSBItem", "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
        } else {
            this.caseSensitive = caseSensitive;
        }
    }

    /**
     * Returns the live map, so a caller's edits change this item directly.
     */
    public HashMap getAttributes() {
        return this.attributes;
    }

    public void setAttributes(HashMap attributes) {
        this.attributes = attributes;
    }

    /**
     * Creates and keeps an empty Vector on first call, so entries appended to the result are seen
     * by later getValues calls.
     */
    public Vector getNamespaces() {
        if (this.namespaces == null) {
            this.namespaces = new Vector();
        }

        return this.namespaces;
    }

    public void setNamespaces(Vector namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * Walks every key, splits it into prefix and local name, and records it in matches with an
     * empty string value when both parts fit params.
     */
    public void collectMatching(MatchOptions params, HashMap matches, boolean option) {
        Enumeration keys = StringUtils3.keysOf(this.attributes);

        while (true) {
            while (keys.hasMoreElements()) {
                byte prefixMatched = 0;
                byte nameMatched = 0;
                String key = (String) keys.nextElement();
                String prefix = "";
                String localName = "";
                // For a key like "ns:color" this gives prefix "ns" and local name "color"; a key
                // without a separating colon has an empty prefix.
                int colon = key.indexOf(58);
                if (colon != -1) {
                    // a colon after an '@' does not separate a prefix
                    int at = key.indexOf(64);
                    if (at >= 0 && colon > at) {
                        colon = -1;
                    }
                }

                if (colon != -1) {
                    prefix = key.substring(0, colon);
                    localName = key.substring(colon + 1);
                } else {
                    localName = key;
                }

                // With an explicit prefix pattern the key's prefix must match it; without one only
                // unprefixed keys match, or any key when ServerFeatures.supportsFeature(5) holds
                // and the requested name is "*".
                if (params.prefix != null) {
                    if (StringUtils3.matches(params.prefix, prefix)) {
                        prefixMatched = 1;
                    }
                } else {
                    if (prefix.equals("")) {
                        prefixMatched = 1;
                    }

                    if (ServerFeatures.supportsFeature(5) && "*".equals(params.name)) {
                        prefixMatched = 1;
                    }
                }

                // The name is compared with StringUtils3.matches when params.meta is set,
                // otherwise by exact equality; a null params.name matches nothing.
                if (params.name != null) {
                    if (params.meta) {
                        if (StringUtils3.matches(params.name, localName)) {
                            nameMatched = 1;
                        }
                    } else if (params.name.equals(localName)) {
                        nameMatched = 1;
                    }
                }

                if (prefixMatched != 0 && nameMatched != 0) {
                    Vector values = (Vector) this.attributes.get(key);
                    // A match is recorded under its plain key unless params asks for an indexed
                    // name with index -1; then one entry per value is added, so a key with three
                    // values yields key#1, key#2 and key#3.
                    if (!params.indexed || params.index != -1) {
                        matches.put(key, "");
                        continue;
                    }

                    for (int i = 0; i < values.size(); ++i) {
                        matches.put(key + "#" + (i + 1), "");
                    }
                }
            }

            return;
        }
    }

    /**
     * Exact key first; if absent and the name has no colon, each namespace is tried as
     * "namespace:name" in list order and the first hit wins. Returns null when nothing is found.
     */
    public Vector getValues(String name) {
        Vector values = (Vector) this.attributes.get(name);
        if (values == null && this.namespaces != null && name.indexOf(58) == -1) {
            for (int i = 0; i < this.namespaces.size(); ++i) {
                String namespace = (String) this.namespaces.elementAt(i);
                values = (Vector) this.attributes.get(namespace + ":" + name);
                if (values != null) {
                    return values;
                }
            }
        }
        return values;
    }

    /**
     * A missing attribute gives null. A negative index is accepted only when there is at most one
     * value and then reads the first one; an index at or past the end gives null.
     */
    public Object getValue(String name, int index) throws ConnectorException {
        Vector values = this.getValues(name);
        if (values == null) {
            return null;
        } else {
            if (values.size() > 1 && index < 0) {
                throw new ConnectorException("rsb:item", "More than one value is available for the attribute '" + name + "'. Please be explicit by using a name of the form attrname#1.");
            }

            if (index < 0) {
                index = 0;
            }

            return index < values.size() ? values.get(index) : null;
        }
    }

    /**
     * Invalid or meta names return false when quiet and throw otherwise. Non-indexed names replace
     * the whole list through putValue, so a null value deletes the key. Returns true whenever the
     * write path is reached, even if nothing changed.
     */
    public boolean setAttribute(String name, String value, boolean quiet) throws ConnectorException {
        MatchOptions options = StringUtils3.parseAttributeName(name, this.caseSensitive);
        if (options == null) {
            if (quiet) {
                return false;
            } else {
                throw new ConnectorException("rsb:item", "Invalid attribute name: '" + name + "'.");
            }
        } else if (options.meta) {
            if (quiet) {
                return false;
            } else {
                throw new ConnectorException("rsb:item", "Attribute '" + name + "' is a meta attribute used to find the number of values available. It cannot be set.");
            }
        } else {
            String key = options.baseName;
            Vector values;
            if (options.indexed) {
                values = (Vector) this.attributes.get(key);
                // For an indexed name on a key that doesn't exist yet, a null value changes
                // nothing and returns false.
                if (values == null) {
                    if (value == null) {
                        return false;
                    }

                    values = new Vector();
                }

                if (value != null) {
                    // Index -1 appends. A positive index first pads with empty strings up to that
                    // position: with [a] and index 3, two "" are added giving [a, "", ""], then
                    // position 2 becomes the value, giving [a, "", value].
                    if (options.index == -1) {
                        values.add(value);
                    } else {
                        // Indices above 32768 are refused; up to that bound the list grows as
                        // needed.
                        if (options.index > 32768) {
                            if (quiet) {
                                return false;
                            }

                            throw new ConnectorException("rsb:item", "An attribute cannot hold more than 32768 values.");
                        }

                        for (int i = values.size(); i < options.index; ++i) {
                            values.insertElementAt("", values.size());
                        }

                        values.setElementAt(value, options.index - 1);
                    }

                    this.attributes.put(key, values);
                } else if (values.size() >= options.index && options.index > 0) {
                    values.removeElementAt(options.index - 1);
                    if (values.size() == 0) {
                        this.attributes.remove(key);
                    }
                }
            } else {
                this.putValue(key, value);
            }

            return true;
        }
    }

    /**
     * Replaces the key with a new one-element list, or removes it on null; the name is used as
     * given, without parsing.
     */
    public void putValue(String name, String value) {
        if (value != null) {
            Vector values = new Vector();
            values.insertElementAt(value, 0);
            this.attributes.put(name, values);
        } else {
            this.attributes.remove(name);
        }

    }

    /**
     * Stores the given Vector itself, so later changes the caller makes to it show in this item;
     * null removes the key.
     */
    public void putValues(String name, Vector value) {
        if (value != null) {
            this.attributes.put(name, value);
        } else {
            this.attributes.remove(name);
        }

    }

    /**
     * Null values return before the name is parsed. Meta and indexed names are both refused with
     * the same message; otherwise the value is appended to the base key's list.
     */
    public void addValue(String name, String value) throws ConnectorException {
        if (value == null) {
            return;
        }

        MatchOptions options = StringUtils3.parseAttributeName(name, this.caseSensitive);
        if (options == null) {
            throw new ConnectorException("rsb:item", "Invalid attribute name: '" + name + "'.");
        }

        if (options.meta || options.indexed) {
            throw new ConnectorException("rsb:item", "Attribute '" + name + "' is a meta attribute used to find the number of values available. It cannot be set.");
        }
        String key = options.baseName;
        Vector values = (Vector) this.attributes.get(key);
        if (values == null) {
            values = new Vector();
        }

        values.add(value);
        this.attributes.put(key, values);
    }

    /**
     * Like addValue but uses the name as given without parsing or validation, and ignores null
     * values.
     */
    public void appendValue(String name, String value) {
        if (value != null) {
            Vector values = (Vector) this.attributes.get(name);
            if (values == null) {
                values = new Vector();
            }

            values.add(value);
            this.attributes.put(name, values);
        }

    }

    /**
     * A null list clears everything by installing a new map, so a map obtained earlier from
     * getAttributes keeps the old entries; otherwise only the listed keys are removed and unknown
     * names are ignored.
     */
    public void removeAttributes(Vector names) throws ConnectorException {
        if (names == null) {
            this.attributes = new HashMap();
        } else {
            for (int i = 0; i < names.size(); ++i) {
                this.attributes.remove(names.elementAt(i));
            }
        }

    }

    /**
     * Produces one line per key as key=v1, v2 followed by a space and CRLF; key order follows
     * StringUtils3.keysOf.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = StringUtils3.keysOf(this.attributes);

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            buffer.append(key).append("=");
            Vector values = this.getValues(key);
            for (int i = 0; i < values.size(); ++i) {
                buffer.append((String) values.get(i));
                if (i != values.size() - 1) {
                    buffer.append(", ");
                }
            }

            buffer.append(" \r\n");
        }

        return buffer.toString();
    }
}
