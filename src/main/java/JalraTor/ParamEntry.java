package JalraTor;

/**
 * One KEY=value pair read by ParamStringParser; the value is a String or a Vector of nested
 * entries.
 */
class ParamEntry {
    private final String key;
    private final Object value;

    public ParamEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public Object getValue() {
        return this.value;
    }
}
