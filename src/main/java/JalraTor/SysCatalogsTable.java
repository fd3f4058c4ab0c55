/*
 * Exposes the connection's catalogs as a metadata table with one CatalogName column, plus any
 * loaded custom columns, and produces one row per catalog.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysCatalogsTable extends AbstractMetaTable {
    public static final int CATALOG_NAME_INDEX = 0;

    public SysCatalogsTable() {
        super("sys_catalogs");
    }

    @Override
    public void initialize() throws Exception {
        this.columns = new ColumnInfo[1];
        this.columns[0] = createVarcharColumn(0, "CatalogName", 255);
        super.initialize();
    }

    @Override
    protected DbOptions getDbOptions() {
        return DbOptions.CustomizedSysCatalogs;
    }

    @Override
    public List<ResultRow> queryRows(IDataAccess data, SqlQueryStatement query, QueryParameterCollection parameters) throws Exception {
        CatalogInfo[] catalogs = null;
        try {
            // Any exception thrown here lands in the catch below, including a failed cast of data
            // or its connection.
            catalogs = ((ConnectionContext) ((ConnectionWrapper) data).getConnection()).getCatalogs();
        } catch (Exception e) {
            // The exception is rethrown only when shouldIgnoreException returns true. Otherwise
            // catalogs stays null and the query returns no rows.
            if (shouldIgnoreException(data, e)) {
                throw e;
            }
        }
        List<ResultRow> rows = new ArrayList<>();
        if (catalogs != null) {
            CustomColumnDefinition[] templates = loadCustomColumns(data);
            ColumnInfo[] columns = appendColumns(this.columns, templates);
            HashMap nameIndexMap = indexColumnsByName(columns);
            for (CatalogInfo ci : catalogs) {
                Vector values = new Vector(columns.length);
                // setSize fills every slot with null, so set(0) and the custom column fill can
                // write to any index without going out of range.
                values.setSize(columns.length);
                values.set(0, ci.getCatalogName());
                fillExtraValues(templates, values, ci);
                // Each row gets an empty-string key and shares the same name-to-index map.
                rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, nameIndexMap, values, null)), true));
            }
        }
        return rows;
    }
}
