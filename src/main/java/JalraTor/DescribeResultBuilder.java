package JalraTor;

/**
 * Answers DESCRIBE table with the MySQL column listing: Field, Type, Null, Key, Default and Extra
 * for each column of the table that the provider reports.
 */
final class DescribeResultBuilder extends ResultSetBuilder {
    private String tableName;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public AbstractBulkBase build() throws Exception {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.getColumnsTableColumns(false);
        return new ResultSetWrapper4(sql, columns, ColumnMetadataQuery.collectColumns(sql, tableName, dataProvider));
    }
}
