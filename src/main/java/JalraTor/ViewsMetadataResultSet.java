/*
 * Produces a result set that lists the views of every catalog entry, one row per view, with
 * columns shaped like an information-schema VIEWS table. Each row carries the catalog entry's name
 * as TABLE_SCHEMA and the view's name, with fixed values in the other columns.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

final class ViewsMetadataResultSet extends ColumnMetaDataBase {
    public static final String VIEWS_TYPE = "VIEWS";

    public ViewsMetadataResultSet(CatalogList catalogList, ColumnInfo[] columnInfoArr) throws Exception {
        super(catalogList, columnInfoArr);
    }

    @Override
    public IResultSet getResultSet() throws Exception {
        List rows = new ArrayList();
        for (CatalogEntry next : getCatalogList().entries) {
            TableInfo[] views = new TableInfo[0];
            try {
                // A catalog that fails to list its views contributes no rows. The error is logged
                // when a row handler is set, and the remaining catalogs are still read.
                views = next.value.getViews(null, null, null);
            } catch (Exception e) {
                if (rowHandler != null) {
                    rowHandler.log(0, queryText, StringUtils3.errorMessage(e));
                }
            }
            for (TableInfo tableInfo : views) {
                rows.add(createViewRow(next, tableInfo));
            }
        }
        // columns and nullValue come from the base class.
        return new ListResultSet2(columns, rows, nullValue);
    }

    private ResultRow createViewRow(CatalogEntry catalogEntry, TableInfo tableInfo) throws ConnectorException {
        ResultRow row = RowBufferFactory.create();
        // Only the schema and table names vary. TABLE_CATALOG is always "def", and the definition,
        // definer and security type are empty.
        row.setAttribute("TABLE_CATALOG", "def");
        row.setAttribute("TABLE_SCHEMA", catalogEntry.name);
        row.setAttribute("TABLE_NAME", tableInfo.getTableName());
        row.setAttribute("TABLE_TYPE", "VIEW");
        row.setAttribute("VIEW_DEFINITION", "");
        row.setAttribute("CHECK_OPTION", "NONE");
        row.setAttribute("IS_UPDATABLE", "NO");
        row.setAttribute("DEFINER", "");
        row.setAttribute("SECURITY_TYPE", "");
        row.setAttribute("CHARACTER_SET_CLIENT", "utf8");
        row.setAttribute("COLLATION_CONNECTION", "utf8_general_ci");
        return row;
    }
}
