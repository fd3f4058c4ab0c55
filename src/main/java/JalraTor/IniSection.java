package JalraTor;

import java.util.Vector;

/// <summary>
/// Named section of an ini file: its keys in order, each with an optional value.
/// </summary>
class IniSection {
    private final String name;

    private final Vector<String> keys = new Vector<String>();

    private final Vector<String> values = new Vector<String>();

    /// <summary>
    /// Initializes a new section; a null name is the global section, written without a header.
    /// </summary>

    IniSection(String name) {
        this.name = name;
    }

    String getName() {
        return this.name;
    }

    /// <summary>
    /// Gets the values of a key, or the names of all keys when key is null.
    /// </summary>

    Vector<String> getValues(String key) {
        Vector<String> result = new Vector<String>();

        for (int i = 0; i < this.keys.size(); i++) {
            if (key == null)
                result.add(this.keys.get(i));
            else if (this.keys.get(i).equalsIgnoreCase(key) && this.values.get(i) != null)
                result.add(this.values.get(i));
        }

        return result;
    }

    boolean hasKey(String key) {
        return this.indexOf(key) >= 0;
    }

    String getValue(String key) {
        int index = this.indexOf(key);

        return index < 0 ? null : this.values.get(index);
    }

    /// <summary>
    /// Sets the value of a key, adding the key when it is not there; a null value only ensures
    /// the key is present.
    /// </summary>

    void setValue(String key, String value) {
        int index = this.indexOf(key);

        if (index < 0) {
            this.keys.add(key);
            this.values.add(value);
        } else if (value != null) {
            this.values.set(index, value);
        }
    }

    /// <summary>
    /// Appends a key without a value, even when the section already holds it.
    /// </summary>

    void addKey(String key) {
        this.keys.add(key);
        this.values.add(null);
    }

    /// <summary>
    /// Reads one line of the section's body: a key, or a key and its value after '='.
    /// Blank lines and comments starting with ';' or '#' are skipped.
    /// </summary>

    void parseLine(String line) {
        if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
            return;

        int separator = line.indexOf('=');

        if (separator < 0) {
            this.addKey(IniFile.unquoteValue(line));
            return;
        }

        this.keys.add(StringUtils.trim(line.substring(0, separator)));
        this.values.add(IniFile.unquoteValue(StringUtils.trim(line.substring(separator + 1))));
    }

    String serialize() {
        StringBuffer sb = new StringBuffer();

        if (this.name != null)
            sb.append('[').append(this.name).append("]\n");

        for (int i = 0; i < this.keys.size(); i++) {
            sb.append(this.keys.get(i));

            if (this.values.get(i) != null)
                sb.append('=').append(IniFile.quoteValue(this.values.get(i)));

            sb.append('\n');
        }

        if (this.name != null || this.keys.size() > 0)
            sb.append('\n');

        return sb.toString();
    }

    private int indexOf(String key) {
        if (key == null)
            return -1;

        for (int i = 0; i < this.keys.size(); i++) {
            if (this.keys.get(i).equalsIgnoreCase(key))
                return i;
        }

        return -1;
    }
}
