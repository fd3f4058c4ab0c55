/*
 * Answers queries against the DUAL pseudo-table by evaluating the SELECT over one synthetic row.
 * prepare normalizes the parsed query, records the table and its column cache, and may rewrite the
 * parser. executeQuery3 then builds a one-row result set over dummy columns relabeled with the
 * query's alias, and wraps it in a StatementResultSet that evaluates the select list. The dummy
 * columns are built once and shared by all instances through a static field.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class DualTableQuery extends BaseStatement2 {
    /**
     * Created lazily under lock by the first getDualColumns call, so that call's catalog, schema
     * and table decide it and later arguments are ignored.
     */
    private static ColumnInfo[] cachedDualColumns;
    protected static Object lock = new Object();
    protected SqlTable sqlTable;

    @Override
    protected void prepare() throws Exception {
        super.prepare();
        this.normalizeQuery(this.parser);
        this.sqlTable = this.getTable2();
        // Only a table named DUAL, in any case, gets columns; any other name yields an empty
        // table.
        this.tableCache = this.getTableColumns("", "", this.sqlTable.getName(), (ArrayList) null);
        if (!StringUtils3.isNullOrEmpty(this.sqlTable.getName()) && this.parser.getSelect() != null) {
            this.replaceParser(SqlWildcardResolver.applyMetaQueryFilter(this.parser, this));
        }

    }

    @Override
    protected IResultSet executeQuery3() throws Exception {
        SqlQueryStatement select = this.parser.getSelect();
        String alias = this.sqlTable.hasAlias() ? this.sqlTable.getAlias() : null;
        CachedColumns dualColumns = this.getDualColumns((String) null, (String) null, "dual");
        CachedColumns aliasedColumns = new CachedColumns();
        ColumnInfo[] columns;
        int count = (columns = dualColumns.toArray()).length;

        for (int index = 0; index < count; ++index) {
            ColumnInfo info = columns[index];
            // When the table has an alias, the alias is passed in the third argument; otherwise
            // the table name is passed there too.
            aliasedColumns.add(MetaInfo.createFrom(info.getOrdinal(), info.getTableName(), StringUtils3.isNullOrEmpty(alias) ? info.getTableName() : alias, info.getColumnName(), info.getColumnName(), info));
        }

        Vector rows = new Vector();
        // A single null entry makes the result exactly one row, the row the select list is
        // evaluated against.
        rows.add((Object) null);
        IResultSet set = (new ResultSetBuilder2(this.connection, null)).withSingleRow(aliasedColumns.toArray(), rows).getResultSet();
        SqlEvalContext context = new SqlEvalContext(this.connection, null, new ColumnInfo[0]);
        context.setOption(DbOptions.SourceResolvesFunctions, "Disable");
        StatementResultSet resultSet = new StatementResultSet(this.connection, select, set);
        resultSet.setColumnResolver(new ColumnResolver(set.getMetadata()));
        resultSet.setContext(context);
        resultSet.setUseAliases(false);
        resultSet.prepare();
        return resultSet;
    }

    protected Hashtable<String, CachedColumns> getTableColumns(String catalog, String schema, String table, ArrayList<SqlJoin> joins) throws Exception {
        Hashtable tables = new Hashtable();
        if (table.equalsIgnoreCase("DUAL")) {
            tables.put(table.toLowerCase(), this.getDualColumns(catalog, schema, table.toLowerCase()));
        }

        return tables;
    }

    private CachedColumns getDualColumns(String catalog, String schema, String table) throws ConnectorException {
        synchronized (lock) {
            if (cachedDualColumns == null) {
                cachedDualColumns = TypeNames.createDummyColumns(catalog, schema, table);
            }
        }

        return new CachedColumns(cachedDualColumns);
    }
}
