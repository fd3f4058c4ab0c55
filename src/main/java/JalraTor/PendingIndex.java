package JalraTor;

/**
 * An index or constraint of a table that was disabled for a bulk load and is enabled again after
 * it.
 */
public class PendingIndex {
    public String tableName;
    public String indexName;
    public String constraintName;
    public String constraintType;
}
