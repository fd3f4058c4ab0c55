package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.Vector;

final class ColumnMetadataQuery extends ResultSetBuilder {
    private ConnectionContext3 connection;

    public ColumnMetadataQuery(ConnectionContext3 connection) {
        this.connection = connection;
    }

    @Override
    public AbstractBulkBase getResult() throws Exception {
        // this.name and this.sql are passed as the catalog and schema arguments.
        Vector<ResultRow> liColumns = collectColumns(this.name, this.sql, this.owner);
        ResultRow[] records = new ResultRow[liColumns.size()];
        for (int i = 0; i < liColumns.size(); i++)
            records[i] = liColumns.get(i);
        int datatype = this.connection.getCharsetId();
        int defaultColumnSize = getDefaultColumnSize();
        Vector<ResultRow> filteredRows = new Vector<ResultRow>();
        // Only records passing this filter on "ColumnName" become result columns.
        SqlUtil.filterRecords(records, "ColumnName", null, filteredRows);
        ColumnDescriptor5[] columns = new ColumnDescriptor5[filteredRows.size()];
        for (int j = 0; j < filteredRows.size(); j++)
            columns[j] = MysqlMetadataSchema.getRowColumn(filteredRows.get(j), datatype, defaultColumnSize);
        return new ResultSetResponse(columns);
    }

    /**
     * Every column yields one row carrying two sets of keys: descriptive ones (TableName,
     * DataType, ...) and the uppercase ones shaped like a MySQL column listing.
     */
    public static Vector collectColumns(String catalog, String schema, DataProviderBase plugin) throws Exception {
        // Only the schema argument is passed on. The catalog argument is not used here.
        ColumnInfo[] columns = plugin.getColumns(null, null, schema);
        Vector<ResultRow> liColumns = new Vector();
        for (ColumnInfo column : columns) {
            ResultRow resultRow = new InMemoryDataItem();
            resultRow.setValue("TableName", column.getTableName());
            resultRow.setValue("ColumnName", column.getColumnName());
            resultRow.setValue("IsNullable", column.getIsNullable() + "");
            resultRow.setValue("DataType", column.getDataType() + "");
            resultRow.setValue("ColumnSize", column.getColumnSize() + "");
            resultRow.setValue("IsKey", column.getIsKey() + "");
            resultRow.setValue("MySqlDataType", DataTypeMapper.getColumnType(column
                    .getDataType(), column
                    .getColumnSize(), column
                    .getPrecision(), column
                    .getScale()));
            resultRow.setValue("FIELD", column.getColumnName());
            resultRow.setValue("TYPE", DataTypeMapper.getColumnType(column
                    .getDataType(), column
                    .getColumnSize(), column
                    .getPrecision(), column
                    .getScale()));
            resultRow.setValue("NULL", column.getIsNullable() ? "YES" : "NO");
            resultRow.setValue("KEY", column.getIsKey() ? "PRI" : "NO");
            resultRow.setValue("DEFAULT", "NULL");
            // Both auto-increment and database-generated columns are reported as auto_increment.
            resultRow.setValue("EXTRA", (column.getIsAutoIncrement() || column.getIsDbGenerated()) ? "auto_increment" : "");
            resultRow.setValue("PRIVILEGES", "select,insert,update,references");
            resultRow.setValue("COMMENT", "");
            resultRow.setValue("COLUMNSIZE", column.getColumnSize() + "");
            liColumns.add(resultRow);
        }
        return liColumns;
    }

    /**
     * Maximum bytes per character for the chosen character set, or 8 when CharsetInfo finds no
     * match.
     */
    private int getDefaultColumnSize() {
        String charSet = this.connection.getSettings().localSettings.getValue(ConfigKeys.CHARSET);
        if (!StringUtils3.isNullOrEmpty(charSet))
            charSet = this.connection.getSettings().localSettings.getValue(ConfigKeys.DEFAULT_CHARSET);
        CharsetInfo characterSetInfo = CharsetInfo.forCharset(charSet);
        if (characterSetInfo != null)
            return characterSetInfo.getMaxBytesPerChar();
        return 8;
    }
}
