package JalraTor;

/**
 * A value of a statement tree node read from a binary file: its qualified name ("prefix:name"),
 * the prefix and the local name apart, and the value.
 */
class ColumnEntry {
    final String fullName;
    final String prefix;
    final String localName;
    final String value;

    ColumnEntry(String fullName, String prefix, String localName, String value) {
        this.fullName = fullName;
        this.prefix = prefix;
        this.localName = localName;
        this.value = value;
    }
}
