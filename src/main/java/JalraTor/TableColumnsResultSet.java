package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds a result set of key-column values for the connection's current table source rows.
 */
class TableColumnsResultSet extends BaseStatement2 {

    public TableColumnsResultSet(ConnectionContext connection) {
        this.connection = connection;
    }

    @Override
    protected IResultSet executeQuery3() throws Exception {
        return null;
    }

    @Override
    public IResultSet execute(QueryParameterCollection query) throws Exception {
        ScopeData pi = connection.getScope();
        if (pi == null) {
            return null;
        }

        List set = new ArrayList();
        String table = "";

        // Catalog and schema are bracketed and joined only when the connection supports them, e.g.
        // "[cat].[sch].[tbl]".
        if (connection.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false) 
                && !StringUtils3.isNullOrEmpty(pi.getCatalog())) {
            table = "[" + pi.getCatalog() + "]";
        }

        if (connection.getBooleanOption(DbOptions.SupportsMultipleSchemas, false) 
                && !StringUtils3.isNullOrEmpty(pi.getSchema())) {
            if (table.length() > 0) {
                table += ".";
            }
            // The trailing dot here, followed by "[table]", yields a doubled dot such as
            // "[sch]..[tbl]".
            table += "[" + pi.getSchema() + "].";
        }

        table += "[" + pi.getTableName() + "]";

        Hashtable columnsCache = new Hashtable();
        if (!StringUtils3.isNullOrEmpty(pi.getTableName())) {
            SqlParser parser = SqlParser.Parse("SELECT * FROM " + table + "");
            // Column metadata is looked up by the lower-cased table name; a missing entry leaves
            // cachedColumns null.
            CachedColumns cachedColumns = connection.getCachedColumns(parser.getStatement()).get(pi.getTableName().toLowerCase());

            StringBuilder sql = new StringBuilder();
            // Only key columns are selected; if none are keys the generated query has an empty
            // column list.
            for (int i = 0; cachedColumns != null && i < cachedColumns.size(); i++) {
                if (cachedColumns.isKey(i)) {
                    if (sql.length() > 0) {
                        sql.append(", ");
                    }

                    sql.append("[").append(cachedColumns.getColumnName(i)).append("]");
                }
            }

            this.replaceParser(SqlParser.Parse("SELECT " + sql.toString() + " FROM " + table + " "));
            if (cachedColumns != null) {
                columnsCache.put(pi.getTableName().toLowerCase(), cachedColumns);
            }

            List grid = pi.getRows();
            if (grid != null && this.parser.getSelect().getColumns().size() > 0) {
                // Maps lower-cased column name to its select position so rows can be read by name.
                HashMap orderedFields = new HashMap();
                for (int i = 0; i < this.parser.getSelect().getColumns().size(); i++) {
                    orderedFields.put(this.parser.getSelect().getColumns().get(i).getColumnName().toLowerCase(), i);
                }

                for (Object gridRow : grid) {
                    ResultRow row = (ResultRow) gridRow;
                    Vector fields = new Vector();
                    ResultRow processedRow = RowBufferFactory.create();
                    processedRow.setStructured(true);
                    // Values are taken in select order so they line up with orderedFields.
                    for (Object element : this.parser.getSelect().getColumns()) {
                        SqlColumn column = (SqlColumn) element;
                        fields.add(row.getAttribute(column.getColumnName()));
                    }
                    processedRow.setAttributeList(fields);
                    processedRow.setAttributeMap(orderedFields);
                    set.add(processedRow);
                }
            }
        }

        // With no table name the parser keeps its earlier value and the result has no rows;
        // construction errors are logged and give null.
        try {
            CachedResultSet2 rs = new CachedResultSet2(connection, this.parser.getSelect(), set);
            rs.setSchemaColumns(columnsCache);
            return rs;
        } catch (Exception ex) {
            connection.log(0, LogCategory.ERROR, StringUtils3.getMessage(ex));
            return null;
        }
    }
}
