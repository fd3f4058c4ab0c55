package JalraTor;

/**
 * A column of a MySQL result set as the server describes it to clients: the key it is looked up
 * and stored under, its table as shown and as stored, the label shown to clients, the source
 * column it is read from, and its wire description (collation id, length in bytes, field type,
 * flags and decimals).
 */
public class ColumnDescriptor5 {
    private final String alias;
    private final String table;
    private final String originalTable;
    private final String label;
    private final String sourceName;
    private final int charsetId;
    private final int length;
    private final int dataType;
    private final int flags;
    private final int decimals;

    public ColumnDescriptor5(String alias, String table, String originalTable, String label, String sourceName,
                             int charsetId, int length, int dataType, int flags, int decimals) {
        this.alias = alias;
        this.table = table;
        this.originalTable = originalTable;
        this.label = label;
        this.sourceName = sourceName;
        this.charsetId = charsetId;
        this.length = length;
        this.dataType = dataType;
        this.flags = flags;
        this.decimals = decimals;
    }

    /** The key that rows hold this column's value under. */
    public String getName() {
        return alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getLabel() {
        return label;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getTable() {
        return table;
    }

    public String getOriginalTable() {
        return originalTable;
    }

    public int getCharsetId() {
        return charsetId;
    }

    public int getLength() {
        return length;
    }

    public int getFlags() {
        return flags;
    }

    public int getDecimals() {
        return decimals;
    }

    /** The MySQL field type, such as 253 for VAR_STRING. */
    public int getDataType() {
        return dataType;
    }
}
