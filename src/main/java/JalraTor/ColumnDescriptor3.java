/*
 * Mutable holder for one column's name, type, ColumnInfo and list of enum values, read and written
 * through the ColumnMetadata2 getters and setters with no validation.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.List;

public class ColumnDescriptor3 implements ColumnMetadata2 {
    public String name;
    public ConnectionStringParser.ColumnType type;
    public ColumnInfo columnInfo;
    public List<String> enumValues;

    /**
     * Defaults are an empty name, the UNKNOWN type and null for both ColumnInfo and the enum list,
     * so callers must handle null until the setters run.
     */
    public ColumnDescriptor3() {
        name = "";
        type = ConnectionStringParser.ColumnType.UNKNOWN;
        columnInfo = null;
        enumValues = null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ConnectionStringParser.ColumnType getType() {
        return this.type;
    }

    @Override
    public ColumnInfo getColumnInfo() {
        return this.columnInfo;
    }

    @Override
    public List<String> getEnumValues() {
        return this.enumValues;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setType(ConnectionStringParser.ColumnType type) {
        this.type = type;
    }

    @Override
    public void setColumnInfo(ColumnInfo columnInfo) {
        this.columnInfo = columnInfo;
    }

    @Override
    public void setEnumValues(List<String> enumValues) {
        // Stores the caller's list reference as given.
        this.enumValues = enumValues;
    }
}
