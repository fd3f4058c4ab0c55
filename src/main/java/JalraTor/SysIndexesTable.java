/*
 * Exposes index metadata as the sys_indexes table. initialize defines ten columns at the positions
 * named by the constants. queryRows asks the native connection for indexes matching the
 * CatalogName, SchemaName and TableName filters and turns each IndexInfo into one row. The same
 * constants place both the column definitions and the row values.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IndexInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Metadata table for index information.
 */
class SysIndexesTable extends AbstractMetaTable {
    public static final int CATALOG_NAME_INDEX = 0;
    public static final int SCHEMA_NAME_INDEX = 1;
    public static final int TABLE_NAME_INDEX = 2;
    public static final int INDEX_NAME_INDEX = 3;
    public static final int COLUMN_NAME_INDEX = 4;
    public static final int IS_UNIQUE_INDEX = 5;
    public static final int IS_PRIMARY_INDEX = 6;
    public static final int TYPE_INDEX = 7;
    public static final int SORT_ORDER_INDEX = 8;
    public static final int ORDINAL_POSITION_INDEX = 9;

    /**
     * Creates the sys_indexes table.
     */
    public SysIndexesTable() throws Exception {
        super("sys_indexes");
    }

    /**
     * Defines the columns of the table.
     */
    @Override
    public void initialize() throws Exception {
        // The array size matches the ten index constants, so adding a column means raising it and
        // adding a constant.
        columns = new ColumnInfo[10];
        columns[CATALOG_NAME_INDEX] = createVarcharColumn(CATALOG_NAME_INDEX, "CatalogName", 255);
        columns[SCHEMA_NAME_INDEX] = createVarcharColumn(SCHEMA_NAME_INDEX, "SchemaName", 255);
        columns[TABLE_NAME_INDEX] = createVarcharColumn(TABLE_NAME_INDEX, "TableName", 512);
        columns[INDEX_NAME_INDEX] = createVarcharColumn(INDEX_NAME_INDEX, "IndexName", 255);
        columns[COLUMN_NAME_INDEX] = createVarcharColumn(COLUMN_NAME_INDEX, "ColumnName", 255);
        columns[IS_UNIQUE_INDEX] = createBooleanColumn(IS_UNIQUE_INDEX, "IsUnique");
        columns[IS_PRIMARY_INDEX] = createBooleanColumn(IS_PRIMARY_INDEX, "IsPrimary");
        columns[TYPE_INDEX] = createSmallIntColumn(TYPE_INDEX, "Type");
        columns[SORT_ORDER_INDEX] = createVarcharColumn(SORT_ORDER_INDEX, "SortOrder", 255);
        columns[ORDINAL_POSITION_INDEX] = createSmallIntColumn(ORDINAL_POSITION_INDEX, "Ordinal_Position");
        super.initialize();
    }

    /**
     * Returns one row per index column matching the catalog, schema and table filters.
     */
    @Override
    public List<ResultRow> queryRows(IDataAccess connection, SqlQueryStatement query, QueryParameterCollection parameters) throws Exception {
        // The casts require a ConnectionWrapper around a ConnectionContext; any other connection
        // type throws ClassCastException.
        ConnectionContext nativeConn = (ConnectionContext) ((ConnectionWrapper) connection).getConnection();

        String catalogFilter = getFilterValue(query, "CatalogName", parameters);
        String schemaFilter = getFilterValue(query, "SchemaName", parameters);
        String tableFilter = getFilterValue(query, "TableName", parameters);

        // Requests all indexes rather than only unique ones, with approximate off and columns and
        // primary keys included.
        IndexQueryOptions options = new IndexQueryOptions();
        options.uniqueOnly = false;
        options.approximate = false;
        options.includeColumns = true;
        options.includePrimaryKeys = true;

        IndexInfo[] indexInfos = null;
        // A failure is rethrown only when shouldIgnoreException returns true. Otherwise it is
        // swallowed, indexInfos stays null and the result is empty.
        try {
            indexInfos = nativeConn.getIndexes(catalogFilter, schemaFilter, tableFilter, options);
        } catch (Exception ex) {
            if (shouldIgnoreException(connection, ex)) {
                throw ex;
            }
        }

        // A null result, whether returned or left by a swallowed exception, gives an empty list
        // rather than null.
        if (indexInfos == null) {
            return new ArrayList<ResultRow>();
        }

        List rows = new ArrayList();
        // Rows are sized to the cols array that appendColumns returns, and any slot past the ten
        // filled below stays null.
        ColumnInfo[] cols = appendColumns(columns, null);
        HashMap<String, Integer> colIndex = indexColumnsByName(cols);

        for (int i = 0; i < indexInfos.length; i++) {
            IndexInfo info = indexInfos[i];
            Vector<String> values = new Vector<String>(cols.length);
            // setSize fills the vector with nulls so that set works at fixed positions; with only
            // a capacity, set would throw ArrayIndexOutOfBoundsException.
            values.setSize(cols.length);

            values.set(CATALOG_NAME_INDEX, info.getCatalogName());
            values.set(SCHEMA_NAME_INDEX, info.getSchemaName());
            values.set(TABLE_NAME_INDEX, info.getTableName());
            values.set(INDEX_NAME_INDEX, info.getIndexName());
            values.set(COLUMN_NAME_INDEX, info.getColumnName());
            // Booleans and numbers become strings by concatenation; for example, true becomes
            // "true" and an ordinal of 2 becomes "2".
            values.set(IS_UNIQUE_INDEX, info.getIsUnique() + "");
            values.set(IS_PRIMARY_INDEX, info.getIsprimary() + "");
            values.set(TYPE_INDEX, info.getType() + "");
            values.set(SORT_ORDER_INDEX, info.getSortOrder());
            values.set(ORDINAL_POSITION_INDEX, info.getOrdinal() + "");

            // Every row shares the same colIndex name map and has an empty RowKey name.
            rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, colIndex, values, null)), true));
        }
        return rows;
    }
}
