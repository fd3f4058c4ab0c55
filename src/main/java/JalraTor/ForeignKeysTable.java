/*
 * Serves foreign-key metadata as rows of a fixed fourteen-column system table, which custom
 * columns can extend. initialize defines the columns. queryRows reads the ForeignKeyType filter to
 * decide whether the catalog, schema and table filters apply to the referencing side or the
 * referenced side. It then asks the connection for matching keys using the exact-match filter
 * values and applies any LIKE patterns itself. Each key that passes becomes one row whose values
 * sit at the positions the constants define, with custom-column values filled in after the fixed
 * ones.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

// sys_foreignkeys system table; the constants are the column ordinals.
class ForeignKeysTable extends AbstractMetaTable {
    public static final int CATALOG_INDEX                = 0;
    public static final int SCHEMA_INDEX                 = 1;
    public static final int TABLE_INDEX                  = 2;
    public static final int COLUMN_INDEX                 = 3;
    public static final int PK_NAME_INDEX                = 4;
    public static final int FK_NAME_INDEX                = 5;
    public static final int REFERENCED_CATALOG_INDEX     = 6;
    public static final int REFERENCED_SCHEMA_INDEX      = 7;
    public static final int REFERENCED_TABLE_INDEX       = 8;
    public static final int REFERENCED_COLUMN_INDEX      = 9;
    public static final int FK_TYPE_INDEX                = 10;
    public static final int KEY_SEQ_INDEX                = 11;
    public static final int UPDATE_RULE_INDEX            = 12;
    public static final int DELETE_RULE_INDEX            = 13;

    public ForeignKeysTable() throws Exception {
        super("sys_foreignkeys");
    }

    @Override
    public void initialize() throws Exception {
        // Each column's position must agree with its ordinal constant and with the positions
        // queryRows fills; super.initialize runs only after the array is complete.
        this.columns = new ColumnInfo[14];
        this.columns[0]  = this.createVarcharColumn(0, "CatalogName", 0xff);
        this.columns[1]  = this.createVarcharColumn(1, "SchemaName", 0xff);
        this.columns[2]  = this.createVarcharColumn(2, "TableName", 0x200);
        this.columns[3]  = this.createVarcharColumn(3, "ColumnName", 0x200);
        this.columns[4]  = this.createVarcharColumn(4, "PrimaryKeyName", 0xff);
        this.columns[5]  = this.createVarcharColumn(5, "ForeignKeyName", 0xff);
        this.columns[6]  = this.createVarcharColumn(6, "ReferencedCatalogName", 0x200);
        this.columns[7]  = this.createVarcharColumn(7, "ReferencedSchemaName", 0x200);
        this.columns[8]  = this.createVarcharColumn(8, "ReferencedTableName", 0x200);
        this.columns[9]  = this.createVarcharColumn(9, "ReferencedColumnName", 0x200);
        this.columns[10] = this.createVarcharColumn(10, "ForeignKeyType", 0x14);
        this.columns[11] = this.createSmallIntColumn(11, "KeySeq");
        this.columns[12] = this.createSmallIntColumn(12, "UpdateRule");
        this.columns[13] = this.createSmallIntColumn(13, "DeleteRule");
        super.initialize();
    }

    @Override
    public List<ResultRow> queryRows(IDataAccess access, SqlQueryStatement query,
                                     QueryParameterCollection params) throws Exception {
        // The casts assume the access object is a ConnectionWrapper holding a ConnectionContext;
        // any other type fails with a ClassCastException.
        ConnectionContext meta = (ConnectionContext) ((ConnectionWrapper) access).getConnection();
        String fkType = this.getFilterValue(query, "ForeignKeyType", params);
        StringBuilder fkUpper = new StringBuilder();
        StringUtils3.unquoteTo(fkType, fkUpper);
        int side;
        FilterValues catalog, schema, table;
        // Only FOREIGNKEY_TYPE_EXPORT, compared without case after unquoting, selects side 2 and
        // the Referenced* filters; any other value gives side 1 and filters on the key's own
        // catalog, schema and table.
        if (StringUtils3.equalsIgnoreCase("FOREIGNKEY_TYPE_EXPORT", fkUpper.toString())) {
            side = 2;
            catalog = this.resolveLikeFilter(query, "ReferencedCatalogName", params);
            schema  = this.resolveLikeFilter(query, "ReferencedSchemaName", params);
            table   = this.resolveLikeFilter(query, "ReferencedTableName", params);
        } else {
            side = 1;
            catalog = this.resolveLikeFilter(query, "CatalogName", params);
            schema  = this.resolveLikeFilter(query, "SchemaName", params);
            table   = this.resolveLikeFilter(query, "TableName", params);
        }

        ForeignKeyInfo[] keys = null;
        try {
            // Only the exact-match part of each filter reaches the metadata call, and side is
            // passed along with them.
            keys = meta.getForeignKeys(catalog.equalsValue, schema.equalsValue, table.equalsValue, side);
        } catch (Exception e) {
            if (this.shouldIgnoreException(access, e)) throw e;
        }
        // When the call failed and the exception was not rethrown, keys stays null and the result
        // is an empty list.
        if (keys == null) return new ArrayList();

        List rows = new ArrayList();
        CustomColumnDefinition[] customs = this.loadCustomColumns(access);
        ColumnInfo[] resultCols = this.appendColumns(this.columns, customs);
        // The name-to-position index covers both the fixed and the custom columns and is shared by
        // every row built below.
        HashMap index = this.indexColumnsByName(resultCols);

        for (int k = 0; k < keys.length; k++) {
            ForeignKeyInfo key = keys[k];

            String candidateCatalog = null;
            // LIKE filters cannot be passed to the metadata call, so they are applied here. A null
            // name always passes.
            if (catalog.likeValue != null) {
                // For export the patterns test the referenced (primary-key) names, and for import
                // the key's own names; for example, side 2 with catalog LIKE 'sales%' drops a key
                // whose PK catalog is hr.
                candidateCatalog = (side == 2)
                        ? key.getPkCatalogName()
                        : key.getFkCatalogName();
                if (candidateCatalog != null
                        && !StringUtils3.matchesLike(catalog.likeValue, candidateCatalog)) {
                    continue;
                }
            }
            if (schema.likeValue != null) {
                String candidateSchema = (side == 2) ? key.getPkSchemaName() : key.getFkSchemaName();
                if (candidateSchema != null
                        && !StringUtils3.matchesLike(schema.likeValue, candidateSchema)) {
                    continue;
                }
            }
            if (table.likeValue != null) {
                String candidateTable = (side == 2) ? key.getPkTableName() : key.getFkTableName();
                if (candidateTable != null
                        && !StringUtils3.matchesLike(table.likeValue, candidateTable)) {
                    continue;
                }
            }

            Vector values = new Vector(resultCols.length);
            // setSize pads the Vector with nulls so set can fill any position; custom columns past
            // index 13 stay null until fillExtraValues runs.
            values.setSize(resultCols.length);
            values.set(0, key.getFkCatalogName());
            values.set(1, key.getFkSchemaName());
            values.set(2, key.getFkTableName());
            values.set(3, key.getFkColumnName());
            values.set(4, key.getPkName());
            values.set(5, key.getFkName());
            String pkCat = key.getPkCatalogName();
            // Only the referenced catalog and schema fall back to the connection's own names when
            // the key leaves them null; the referencing side is copied as is.
            values.set(6, pkCat != null ? pkCat : meta.getCatalogName());
            String pkSchema = key.getPkSchemaName();
            values.set(7, pkSchema != null ? pkSchema : meta.getSchemaName());
            values.set(8, key.getPkTableName());
            values.set(9, key.getPkColumnName());
            // The type column reports the side that was queried, not a value read from the key.
            values.set(10, side == 2 ? "FOREIGNKEY_TYPE_EXPORT" : "FOREIGNKEY_TYPE_IMPORT");
            // KeySeq is stored as text, so 1 becomes "1".
            values.set(11, key.getKeySeq() + "");

            String updateRule = key.getExtraInfo("UpdateRule");
            // A missing update rule or delete rule defaults to the string "3".
            values.set(12, updateRule != null ? updateRule : "3");
            String deleteRule = key.getExtraInfo("DeleteRule");
            values.set(13, deleteRule != null ? deleteRule : "3");

            this.fillExtraValues(customs, values, key);
            // Each row is wrapped as an ItemAdapter entry with an empty key string.
            ItemAdapter item = new ItemAdapter(new RowKey("", new AttributeMap(false, index, values, null)), true);
            rows.add(item);
        }
        return rows;
    }
}
