/*
 * Serves the sys_keycolumns metadata table with one row per primary-key column and one row per
 * imported foreign-key column. Filters on catalog, schema and table go to the connection's key
 * lookups. The ColumnName, IsKey and IsForeignKey filters decide which rows and which of the two
 * sections appear. Columns from loadCustomColumns are added after the twelve fixed columns, and
 * fillExtraValues fills them for each row.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.ForeignKeyTypes;
import cdata.sql.IDataAccess;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysKeyColumnsTable extends AbstractMetaTable {
    /**
     * These positions match the order in which initialize builds the columns, and queryRows fills
     * each row vector at the same indexes.
     */
    public static final int CATALOG_NAME_INDEX = 0;
    public static final int COLUMN_NAME_INDEX = 3;
    public static final int FOREIGN_KEY_NAME_INDEX = 7;
    public static final int IS_FOREIGN_KEY_INDEX = 5;
    public static final int IS_KEY_INDEX = 4;
    public static final int PRIMARY_KEY_NAME_INDEX = 6;
    public static final int REFERENCED_CATALOG_NAME_INDEX = 8;
    public static final int REFERENCED_COLUMN_NAME_INDEX = 11;
    public static final int REFERENCED_SCHEMA_NAME_INDEX = 9;
    public static final int REFERENCED_TABLE_NAME_INDEX = 10;
    public static final int SCHEMA_NAME_INDEX = 1;
    public static final int TABLE_NAME_INDEX = 2;

    public SysKeyColumnsTable() throws Exception {
        super("sys_keycolumns");
    }

    @Override
    public void initialize() throws Exception {
        // Only the twelve fixed columns are defined here. Custom columns are added per query in
        // queryRows.
        this.columns = new ColumnInfo[12];
        this.columns[0] = createVarcharColumn(0, "CatalogName", 255);
        this.columns[1] = createVarcharColumn(1, "SchemaName", 255);
        this.columns[2] = createVarcharColumn(2, "TableName", 512);
        this.columns[3] = createVarcharColumn(3, "ColumnName", 512);
        this.columns[4] = createBooleanColumn(4, "IsKey");
        this.columns[5] = createBooleanColumn(5, "IsForeignKey");
        this.columns[6] = createVarcharColumn(6, "PrimaryKeyName", 255);
        this.columns[7] = createVarcharColumn(7, "ForeignKeyName", 255);
        this.columns[8] = createVarcharColumn(8, "ReferencedCatalogName", 512);
        this.columns[9] = createVarcharColumn(9, "ReferencedSchemaName", 512);
        this.columns[10] = createVarcharColumn(10, "ReferencedTableName", 512);
        this.columns[11] = createVarcharColumn(11, "ReferencedColumnName", 512);
        super.initialize();
    }

    @Override
    public List<ResultRow> queryRows(IDataAccess access, SqlQueryStatement sqlQueryStatement, QueryParameterCollection parameters) throws Exception {
        ConnectionContext connection = (ConnectionContext) ((ConnectionWrapper) access).getConnection();
        String cliCatalog = getFilterValue(sqlQueryStatement, "CatalogName", parameters);
        String cliSchema = getFilterValue(sqlQueryStatement, "SchemaName", parameters);
        String cliTable = getFilterValue(sqlQueryStatement, "TableName", parameters);
        List<ResultRow> rows = new ArrayList<>();
        // A temporary table has no key columns, so the result is empty.
        if (!StringUtils3.isNullOrEmpty(cliTable) && SqlUtilities.isTempTable(cliTable)) {
            return rows;
        }
        // The ColumnName filter is kept either as a LIKE pattern or as an equality value, and is
        // later applied to primary-key rows.
        AbstractMetaTable.FilterValues fv = resolveLikeFilter(sqlQueryStatement, "ColumnName", parameters);
        String tmpIsFK = getFilterValue(sqlQueryStatement, "IsForeignKey", parameters);
        String tmpIsPK = getFilterValue(sqlQueryStatement, "IsKey", parameters);
        boolean showFK = false;
        boolean showPK = false;
        // The defaults differ: IsKey alone falls back to true when it cannot be parsed, while
        // IsForeignKey falls back to false. With no filter both sections are shown. For example,
        // only IsForeignKey='false' shows neither section and returns no rows.
        if (tmpIsFK != null && tmpIsPK != null) {
            showFK = StringUtils3.toBoolean(tmpIsFK, false);
            showPK = StringUtils3.toBoolean(tmpIsPK, false);
        } else if (tmpIsFK != null && tmpIsPK == null) {
            showFK = StringUtils3.toBoolean(tmpIsFK, false);
        } else if (tmpIsFK == null && tmpIsPK != null) {
            showPK = StringUtils3.toBoolean(tmpIsPK, true);
        } else if (tmpIsFK == null && tmpIsPK == null) {
            showFK = true;
            showPK = true;
        }
        CustomColumnDefinition[] customColumns = loadCustomColumns(access);
        // The map from column names to positions covers the fixed and the custom columns, so each
        // row can be read by name.
        ColumnInfo[] newColumns = appendColumns(this.columns, customColumns);
        HashMap<String, Integer> columnMap = indexColumnsByName(newColumns);
        if (showPK) {
            Options opts = new Options();
            opts.enabled = true;
            opts.verbose = false;
            opts.strict = true;
            opts.debug = true;
            try {
                PrimaryKeyInfo[] primaryKeys = connection.getPrimaryKeys(cliCatalog, cliSchema, cliTable, opts);
                if (primaryKeys != null) {
                    for (int i = 0; i < primaryKeys.length; i++) {
                        PrimaryKeyInfo primaryKey = primaryKeys[i];
                        // A LIKE pattern takes precedence over an equality value, and with neither
                        // set every primary-key column passes.
                        if (fv.likeValue != null ? StringUtils3.matchesLike(fv.likeValue, primaryKey.getColumnName()) : fv.equalsValue == null || StringUtils3.equalsIgnoreCase(fv.equalsValue, primaryKey.getColumnName())) {
                            Vector cellValues = new Vector(newColumns.length);
                            // setSize fills the vector with nulls so that the set calls by index
                            // work. The slots after the first twelve are left for fillExtraValues.
                            cellValues.setSize(newColumns.length);
                            cellValues.set(0, primaryKey.getCatalogName());
                            cellValues.set(1, primaryKey.getSchemaName());
                            cellValues.set(2, primaryKey.getTableName());
                            cellValues.set(3, primaryKey.getColumnName());
                            // Boolean columns are filled with the strings "true" and "false".
                            cellValues.set(4, "true");
                            cellValues.set(5, "false");
                            // Foreign-key and referenced-table columns stay null on primary-key
                            // rows.
                            cellValues.set(6, primaryKey.getKeyName());
                            cellValues.set(7, null);
                            cellValues.set(8, null);
                            cellValues.set(9, null);
                            cellValues.set(10, null);
                            cellValues.set(11, null);
                            fillExtraValues(customColumns, cellValues, primaryKey);
                            rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, columnMap, cellValues, null)), true));
                        }
                    }
                }
            } catch (Exception e) {
                // An exception is rethrown only when shouldIgnoreException returns true. Otherwise
                // it is dropped, and the rows added before it are kept.
                if (shouldIgnoreException(access, e)) {
                    throw e;
                }
            }
        }
        if (showFK) {
            try {
                // IMPORT_KEY lists the keys the filtered tables import. Each row describes the
                // referencing column and the column it points to. The ColumnName filter is not
                // applied to these rows.
                ForeignKeyInfo[] foreignKeys = connection.getForeignKeys(cliCatalog, cliSchema, cliTable, ForeignKeyTypes.IMPORT_KEY);
                int i2 = 0;
                while (foreignKeys != null && i2 < foreignKeys.length) {
                    ForeignKeyInfo foreignKey = foreignKeys[i2];
                    Vector cellValues2 = new Vector(newColumns.length);
                    cellValues2.setSize(newColumns.length);
                    cellValues2.set(0, foreignKey.getFkCatalogName());
                    cellValues2.set(1, foreignKey.getFkSchemaName());
                    cellValues2.set(2, foreignKey.getFkTableName());
                    cellValues2.set(3, foreignKey.getFkColumnName());
                    cellValues2.set(4, "false");
                    cellValues2.set(5, "true");
                    cellValues2.set(6, foreignKey.getPkName());
                    cellValues2.set(7, foreignKey.getFkName());
                    String catalog = foreignKey.getPkCatalogName();
                    // When the referenced catalog or schema is missing, the connection's own name
                    // is shown instead.
                    cellValues2.set(8, catalog != null ? catalog : connection.getCatalogName());
                    String schema = foreignKey.getPkSchemaName();
                    cellValues2.set(9, schema != null ? schema : connection.getSchemaName());
                    cellValues2.set(10, foreignKey.getPkTableName());
                    cellValues2.set(11, foreignKey.getPkColumnName());
                    fillExtraValues(customColumns, cellValues2, foreignKey);
                    rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, columnMap, cellValues2, null)), true));
                    i2++;
                }
            } catch (Exception e2) {
                if (shouldIgnoreException(access, e2)) {
                    throw e2;
                }
            }
        }
        return rows;
    }
}
