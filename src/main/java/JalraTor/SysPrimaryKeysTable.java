package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Metadata table listing the primary key columns of the tables, one row a key column, in the
 * order the source reports them.
 */
class SysPrimaryKeysTable extends AbstractMetaTable {
    public static final int CATALOG_NAME_INDEX = 0;
    public static final int SCHEMA_NAME_INDEX = 1;
    public static final int TABLE_NAME_INDEX = 2;
    public static final int COLUMN_NAME_INDEX = 3;
    public static final int KEY_SEQ_INDEX = 4;
    public static final int KEY_NAME_INDEX = 5;

    public SysPrimaryKeysTable() throws Exception {
        super("sys_primarykeys");
    }

    @Override
    public void initialize() throws Exception {
        // Column positions must match the *_INDEX constants above.
        this.columns = new ColumnInfo[6];
        this.columns[0] = createVarcharColumn(0, "CatalogName", 255);
        this.columns[1] = createVarcharColumn(1, "SchemaName", 255);
        this.columns[2] = createVarcharColumn(2, "TableName", 512);
        this.columns[3] = createVarcharColumn(3, "ColumnName", 512);
        this.columns[4] = createSmallIntColumn(4, "KeySeq");
        this.columns[5] = createVarcharColumn(5, "KeyName", 255);
        super.initialize();
    }

    @Override
    public List<ResultRow> queryRows(IDataAccess access, SqlQueryStatement sqlQueryStatement, QueryParameterCollection parameters) throws Exception {
        ConnectionContext connection = (ConnectionContext) ((ConnectionWrapper) access).getConnection();
        String cliCatalog = getFilterValue(sqlQueryStatement, "CatalogName", parameters);
        String cliSchema = getFilterValue(sqlQueryStatement, "SchemaName", parameters);
        String cliTable = getFilterValue(sqlQueryStatement, "TableName", parameters);
        List<ResultRow> rows = new ArrayList<>();
        // Temp tables have no keys.
        if (!StringUtils3.isNullOrEmpty(cliTable) && SqlUtilities.isTempTable(cliTable)) {
            return rows;
        }
        AbstractMetaTable.FilterValues fv = resolveLikeFilter(sqlQueryStatement, "ColumnName", parameters);
        CustomColumnDefinition[] customColumns = loadCustomColumns(access);
        ColumnInfo[] newColumns = appendColumns(this.columns, customColumns);
        HashMap<String, Integer> columnMap = indexColumnsByName(newColumns);
        Options opts = new Options();
        opts.enabled = true;
        opts.strict = true;
        try {
            PrimaryKeyInfo[] keyInfos = connection.getPrimaryKeys(cliCatalog, cliSchema, cliTable, opts);
            for (int i = 0; keyInfos != null && i < keyInfos.length; i++) {
                PrimaryKeyInfo v = keyInfos[i];
                if (fv.likeValue != null ? StringUtils3.matchesLike(fv.likeValue, v.getColumnName()) : fv.equalsValue == null || StringUtils3.equalsIgnoreCase(fv.equalsValue, v.getColumnName())) {
                    Vector cellValues = new Vector(newColumns.length);
                    cellValues.setSize(newColumns.length);
                    cellValues.set(CATALOG_NAME_INDEX, v.getCatalogName());
                    cellValues.set(SCHEMA_NAME_INDEX, v.getSchemaName());
                    cellValues.set(TABLE_NAME_INDEX, v.getTableName());
                    cellValues.set(COLUMN_NAME_INDEX, v.getColumnName());
                    cellValues.set(KEY_SEQ_INDEX, String.valueOf(v.getKeySeq()));
                    cellValues.set(KEY_NAME_INDEX, v.getKeyName());
                    fillExtraValues(customColumns, cellValues, v);
                    rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, columnMap, cellValues, null)), true));
                }
            }
        } catch (Exception e) {
            if (shouldIgnoreException(access, e)) {
                throw e;
            }
        }
        return rows;
    }
}
