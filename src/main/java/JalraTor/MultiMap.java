/*
 * Maps names, ignoring case, to lists of string values, so one name can hold several values. put
 * lower-cases the key and appends to that key's list, while keys records each new key once, in the
 * order it was first inserted.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

public class MultiMap {
    private Vector keys = new Vector();
    private Hashtable map = new Hashtable();

    public void clear() {
        map.clear();
        // setSize(0) empties keys along with the map so the two stay in step.
        keys.setSize(0);
    }

    public void put(String key, String value) {
        // normalize the key
        key = key.toLowerCase();

        // find the values
        Vector values = getValues(key);

        // if null, create one and insert into the table
        if (values == null) {
            values = new Vector();
            map.put(key, values);
            keys.add(key);
        }

        values.add(value);
    }

    /**
     * Returns the live vector, so changes made by the caller alter this map's key list.
     */
    public Vector getKeys() {
        return keys;
    }

    public Vector getValues(String keyName) {
        keyName = keyName.toLowerCase();
        return (Vector) map.get(keyName);
    }

    public String getFirst(String keyName) {
        Vector vals = getValues(keyName);
        // A missing key and an empty list both give null.
        if (vals == null || vals.size() == 0) {
            return null;
        }
        return (String) vals.elementAt(0);
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();

        // Walks the hashtable rather than keys, so the output follows hashtable order, not
        // insertion order; each value gets its own "key: value" line.
        EnumerationIterator iter = MapUtil.keys(map);
        while (iter.hasNext()) {
            String key = (String) iter.next();

            // append the name
            Vector values = getValues(key);
            for (int i = 0; i < values.size(); i++) {
                buff.append(key + ": " + (String) values.elementAt(i) + "\r\n");
            }
        }

        return buff.toString();
    }
}
