package JalraTor;

/**
 * A header name with its value, as kept in the HPACK header tables.
 */
class HeaderField {

    private final String name;
    private final String value;

    public HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
