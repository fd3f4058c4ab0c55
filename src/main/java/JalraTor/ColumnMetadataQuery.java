/*
 * Builds the column-metadata result for a table from the data provider. build gathers one row per
 * column through collectColumns, filters the rows on ColumnName, and turns each remaining row into
 * a column descriptor. Each descriptor uses the connection's charset id and a default column size
 * derived from the configured character set. collectColumns stores every column twice: once under
 * provider-style attribute names and once under upper-case names shaped like MySQL column
 * listings.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.Vector;

final class ColumnMetadataQuery extends ResultSetBuilder {
    private ConnectionContext3 connection;

    public ColumnMetadataQuery(ConnectionContext3 connection) {
        this.connection = connection;
    }

    @Override
    public AbstractBulkBase build() throws Exception {
        // The builder's name and sql fields are passed as catalog and schema; only the schema
        // value reaches the provider, as the third argument of getColumns.
        Vector<ResultRow> liColumns = collectColumns(this.name, this.sql, this.dataProvider);
        ResultRow[] records = new ResultRow[liColumns.size()];
        for (int i = 0; i < liColumns.size(); i++)
            records[i] = liColumns.get(i);
        int datatype = this.connection.getCharsetId();
        int defaultColumnSize = getDefaultColumnSize();
        Vector<ResultRow> filteredRows = new Vector<ResultRow>();
        // The filtered rows land in filteredRows, and only those rows become descriptors, so the
        // result's width follows the filter and not the raw column count.
        SqlUtil.filterRecords(records, "ColumnName", null, filteredRows);
        ColumnDescriptor5[] columns = new ColumnDescriptor5[filteredRows.size()];
        for (int j = 0; j < filteredRows.size(); j++)
            columns[j] = MysqlMetadataSchema.getRowColumn(filteredRows.get(j), datatype, defaultColumnSize);
        return new ResultSetResponse(columns);
    }

    /**
     * Boolean and numeric properties are stored as text through string concatenation, so
     * nullability reads "true" or "false" under IsNullable and "YES" or "NO" under NULL.
     */
    public static Vector collectColumns(String catalog, String schema, DataProviderBase plugin) throws Exception {
        ColumnInfo[] columns = plugin.getColumns(null, null, schema);
        Vector<ResultRow> liColumns = new Vector();
        for (ColumnInfo column : columns) {
            ResultRow resultRow = new InMemoryDataItem();
            resultRow.setAttribute("TableName", column.getTableName());
            resultRow.setAttribute("ColumnName", column.getColumnName());
            resultRow.setAttribute("IsNullable", column.getIsNullable() + "");
            resultRow.setAttribute("DataType", column.getDataType() + "");
            resultRow.setAttribute("ColumnSize", column.getColumnSize() + "");
            resultRow.setAttribute("IsKey", column.getIsKey() + "");
            // The MySQL type name is computed from data type, size, precision and scale, and the
            // same mapping fills TYPE below.
            resultRow.setAttribute("MySqlDataType", DataTypeMapper.getColumnType(column
                    .getDataType(), column
                    .getColumnSize(), column
                    .getPrecision(), column
                    .getScale()));
            resultRow.setAttribute("FIELD", column.getColumnName());
            resultRow.setAttribute("TYPE", DataTypeMapper.getColumnType(column
                    .getDataType(), column
                    .getColumnSize(), column
                    .getPrecision(), column
                    .getScale()));
            resultRow.setAttribute("NULL", column.getIsNullable() ? "YES" : "NO");
            // A key column reads "PRI"; every other column reads "NO".
            resultRow.setAttribute("KEY", column.getIsKey() ? "PRI" : "NO");
            // Every column reports the literal text "NULL" as its default, whatever the source
            // defines.
            resultRow.setAttribute("DEFAULT", "NULL");
            // Both auto-increment and database-generated columns are reported as auto_increment.
            resultRow.setAttribute("EXTRA", (column.getIsAutoIncrement() || column.getIsDbGenerated()) ? "auto_increment" : "");
            resultRow.setAttribute("PRIVILEGES", "select,insert,update,references");
            resultRow.setAttribute("COMMENT", "");
            resultRow.setAttribute("COLUMNSIZE", column.getColumnSize() + "");
            liColumns.add(resultRow);
        }
        return liColumns;
    }

    /**
     * The CHARSET setting wins; when it is null or empty, DEFAULT_CHARSET is used instead. The
     * result is that charset's maximum bytes per character, or 8 when the lookup finds no charset.
     */
    private int getDefaultColumnSize() {
        String charSet = this.connection.getSettings().localSettings.getValue(ConfigKeys.CHARSET);
        if (StringUtils3.isNullOrEmpty(charSet))
            charSet = this.connection.getSettings().localSettings.getValue(ConfigKeys.DEFAULT_CHARSET);
        CharsetInfo characterSetInfo = CharsetInfo.forCharset(charSet);
        if (characterSetInfo != null)
            return characterSetInfo.getMaxBytesPerChar();
        return 8;
    }
}
