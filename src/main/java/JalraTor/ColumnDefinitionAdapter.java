/*
 * Exposes one column definition as a result column. Its text is looked up by column name in a
 * DataAccess, it has no native value, and its metadata is built from the definition's data type
 * and size.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlColumnDefinition;

/**
 * Maps a ColumnDefinition row into a ColumnInfo structure.
 */
class ColumnDefinitionAdapter implements ColumnProvider {
    /**
     * Column position reported in the metadata.
     */
    private int ordinal;
    private SqlColumnDefinition columnDefinition;
    private DataAccess access;
    private String columnName;

    public ColumnDefinitionAdapter(int readerOrdinal, DataAccess columnDefinitionAccess, SqlColumnDefinition outputColumnDefinition, String outputColumnName) {
        ordinal = readerOrdinal;
        access = columnDefinitionAccess;
        columnDefinition = outputColumnDefinition;
        columnName = outputColumnName;
    }

    @Override
    public boolean hasNativeValue() {
        return false;
    }

    @Override
    public Object readValue(IResultSet results, int ordinal) throws Exception {
        return null;
    }


    @Override
    public String readString(IResultSet results) throws Exception {
        // Looks the value up by the definition's ColumnName; the results argument is not read.
        return access.getValue(columnDefinition.ColumnName);
    }

    @Override
    public ColumnInfo getColumnInfo() throws Exception {
        // resolveSizes turns the JDBC type code and ColumnSize into three sizes, passed in order
        // as MetaInfo's three size arguments; ColumnName is passed twice.
        int[] sizes = JdbcTypes.resolveSizes(TypeNames.getJdbcTypeCode(columnDefinition.getDataTypeAsRSBType()), columnDefinition.ColumnSize, null);
        return new MetaInfo(ordinal, "", "", "", "", columnDefinition.ColumnName, columnDefinition.ColumnName, TypeNames.getJdbcTypeCode(columnDefinition.getDataTypeAsRSBType()), 0, sizes[0], sizes[1], sizes[2], false, false, false, true, true, false, false, null, null, null);
    }
}
