/*
 * Parses one configuration line of the form name = value, or a bare name that becomes a flag, into
 * a name, a value and an optional bracketed attribute cut out of the name. All parsing happens in
 * the constructor. The getters then read the stored strings and convert the value to a boolean,
 * int or long on demand, throwing DataException 202 when it does not fit. getIntValue parses the
 * attribute, not the value, and caches the number.
 */
package JalraTor;

public class ConfigEntry2 {
    private String name;
    private String value;
    private boolean flag;
    private String attribute;

    /**
     * -1 means not parsed yet or not parsable, so a failed parse, or an attribute that parses to a
     * negative number, is attempted again on each getIntValue call.
     */
    private int cachedInt;

    public ConfigEntry2(String line) {
        this(line, false);
    }

    public ConfigEntry2(String line, boolean unescapeQuotes) {
        this.name = "";
        this.value = "";
        this.flag = false;
        this.cachedInt = -1;
        this.attribute = "";

        // Null or empty input leaves an entry with an empty name and value and flag set to false.
        if (line == null || line.length() == 0) return;

        int pos = line.indexOf("=");
        if (pos == -1) {
            // No value: the entry is a flag.
            this.flag = true;
            this.name = line.trim();
        } else {
            name = line.substring(0, pos).trim();
            // A line that ends right after '=' keeps the value empty.
            if (pos < line.length() - 1) value = line.substring(pos + 1).trim();

            if (value.startsWith("\"")) {
                int end = value.length();
                // Only the leading quote is required, and a trailing quote is dropped if present.
                // So "abc gives abc, and a lone quote gives an empty value.
                if (end > 1 && value.charAt(end - 1) == '\"') {
                    end--;
                }
                value = value.substring(1, end);
                if (unescapeQuotes) {
                    StringBuffer tempValue = new StringBuffer();
                    for (int i = 0; i < value.length(); i++) {
                        // A backslash escapes the next character: r, n and t become carriage
                        // return, newline and tab, and any other escaped character, such as a
                        // quote or a backslash, is kept as it is. A lone backslash at the very end
                        // is copied literally.
                        if (value.charAt(i) == '\\' && i + 1 < value.length()) {
                            i++;
                            if (value.charAt(i) == 'r') {
                                tempValue.append('\r');
                            } else if (value.charAt(i) == 'n') {
                                tempValue.append('\n');
                            } else if (value.charAt(i) == 't') {
                                tempValue.append('\t');
                            } else {
                                tempValue.append(value.charAt(i));
                            }
                        } else {
                            tempValue.append(value.charAt(i));
                        }
                    }
                    value = tempValue.toString();
                }
            }
        }

        // The first bracketed part of the name becomes the attribute and is removed from the name.
        // For example, key[3]x gives name keyx and attribute 3. key[3 with no closing bracket
        // gives name key and attribute 3. The rebuilt name is not trimmed again.
        pos = name.indexOf("[");
        if (pos != -1) {
            int endPos = name.indexOf("]", pos);
            if (endPos < 0) endPos = name.length();
            if (endPos != pos) {
                attribute = name.substring(pos + 1, endPos).trim();
            }
            name = name.substring(0, pos) + ((endPos == name.length()) ? "" : name
                    .substring(endPos + 1));
        }
    }

    public int getIntValue() {
        if (cachedInt < 0) {
            try {
                cachedInt = Integer.parseInt(attribute);
            } catch (Exception e) {
            }
        }
        return cachedInt;
    }

    public String getAttribute() {
        return attribute;
    }

    public boolean isFlag() {
        return flag;
    }

    public boolean matchesName(String name) {
        return StringUtils3.matches(this.name, name);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the same stored string as getValue, after quote stripping and any unescaping done by
     * the constructor.
     */
    public String getRawValue() {
        return value;
    }

    public boolean getBooleanValue() throws DataException {
        String normalized = value.toLowerCase().trim();
        if (normalized.equals("1") || normalized.equals("yes") || normalized.equals("true")) {
            return true;
        } else if (normalized.equals("0") || normalized.equals("no") || normalized.equals("false")) {
            return false;
        } else {
            throw new DataException(202, "Error parsing boolean value \"" + name + "\": [" + value + "]");
        }
    }

    public int getIntegerValue() throws DataException {
        String normalized = value.toLowerCase().trim();
        try {
            // A 0x prefix selects hexadecimal. Parsing as a long and then casting lets values
            // above the int range wrap, so 0xffffffff gives -1.
            if (normalized.startsWith("0x")) {
                return (int) Long.parseLong(normalized.substring(2), 16);
            } else {
                return Integer.parseInt(normalized);
            }
        } catch (Exception e) {
            throw new DataException(202, "Error parsing integer value \"" + name + "\": [" + value + "]");
        }
    }

    public long getLongValue() throws DataException {
        String normalized = value.toLowerCase().trim();
        try {
            if (normalized.startsWith("0x")) {
                return Long.parseLong(normalized.substring(2), 16);
            } else {
                return Long.parseLong(normalized);
            }
        } catch (Exception e) {
            throw new DataException(202, "Error parsing long value \"" + name + "\": [" + value + "]");
        }
    }
}
