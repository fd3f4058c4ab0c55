/*
 * Builds a result set step by step. Each call either wraps the held IResultSet in a new layer
 * (paging or statement evaluation) or replaces it with a value-backed one, and getResultSet
 * returns whatever the last call left. Calls return this, so they chain, and the wrapping calls
 * throw when nothing is held yet. executeParsed and executeQuery instead return a new
 * CachedResultSet2 over the given rows and leave the held one untouched.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ResultSetBuilder2 {
    /**
     * Passed to ValueResultSet in the place where limitRows passes the caller's row limit.
     */
    public static final int ALL_ROWS = -2;

    private ExtendedDataConnection connection;
    private IResultSet resultSet;

    public ResultSetBuilder2(ExtendedDataConnection connection, IResultSet baseResultSet) {
        this.connection = connection;
        this.resultSet = baseResultSet;
    }

    /**
     * Only a PageableResultSet can be paged; any other type throws and leaves the held result set
     * unchanged.
     */
    public ResultSetBuilder2 paginate(ManagedConnection cgs, int cacheSize) throws Exception {
        if (resultSet == null) {
            throw ErrorFactory4.create
                    ("Internal Error. ","Result set is not ready.");
        }

        if (resultSet instanceof PageableResultSet) {
            PagedResultSet2 pagedSet = new PagedResultSet2(
                    connection, cgs, (PageableResultSet) resultSet);
            pagedSet.enableCaching(cacheSize);
            resultSet = pagedSet;
        } else {
            throw ErrorFactory4.create
                    ("Internal Error. ", "The paging is not supported for this type of ResultSet.");
        }

        return this;
    }

    public ResultSetBuilder2 applyStatement(SqlFormulaBuilder formulas, SqlStatement statement,
                                            boolean permissiveColumnResolution) throws Exception {
        if (resultSet == null) {
            throw ErrorFactory4.create
                    ("Internal Error. ","Result set is not ready.");
        }

        // Column lookups use the metadata of the layer being wrapped, and alias use follows
        // permissiveColumnResolution.
        ColumnResolver columnInfoProvider = new ColumnResolver(resultSet.getMetadata());
        columnInfoProvider.setUseAliases(permissiveColumnResolution);

        StatementResultSet statementResultSet =
                new StatementResultSet(connection, statement, resultSet);
        statementResultSet.setFormulaBuilder(formulas);
        statementResultSet.setColumnResolver(columnInfoProvider);
        statementResultSet.setUseAliases(permissiveColumnResolution);
        // prepare runs before the assignment, so if it throws the builder still holds the previous
        // layer.
        statementResultSet.prepare();
        resultSet = statementResultSet;

        return this;
    }

    /**
     * Works like applyStatement except that the caller supplies the column resolver instead of one
     * built from the wrapped layer's metadata.
     */
    public ResultSetBuilder2 applyStatementOrdered(SqlFormulaBuilder formulas, ColumnInfoProvider columnInfoProvider,
                                            SqlStatement statement,
                                            boolean permissiveColumnResolution) throws Exception {
        if (resultSet == null) {
            throw ErrorFactory4.create
                    ("Internal Error. ","Result set is not ready.");
        }

        StatementResultSet statementResultSet =
                new StatementResultSet(connection, statement, resultSet);
        statementResultSet.setFormulaBuilder(formulas);
        statementResultSet.setColumnResolver(columnInfoProvider);
        statementResultSet.setUseAliases(permissiveColumnResolution);
        statementResultSet.prepare();
        resultSet = statementResultSet;

        return this;
    }

    /**
     * This method and the three value-backed methods after it discard any held result set instead
     * of wrapping it, so they need none beforehand.
     */
    public ResultSetBuilder2 allRows() throws Exception {
        ValueResultSet valueSet = new ValueResultSet(connection, ALL_ROWS);
        valueSet.initialize();
        resultSet = valueSet;
        return this;
    }

    public ResultSetBuilder2 limitRows(int maxRows) throws Exception {
        ValueResultSet valueSet = new ValueResultSet(connection, maxRows);
        valueSet.initialize();
        resultSet = valueSet;
        return this;
    }

    public ResultSetBuilder2 withData(ColumnInfo[] schema, Vector<Vector> data) throws Exception {
        ValueResultSet valueSet = new ValueResultSet(connection, schema, data);
        valueSet.initialize();
        resultSet = valueSet;
        return this;
    }

    /**
     * Wraps the single row in a one-element row list, the form withData takes.
     */
    public ResultSetBuilder2 withSingleRow(ColumnInfo[] schema, Vector row) throws Exception {
        Vector<Vector> data = new Vector<Vector>();
        data.add(row);
        ValueResultSet valueSet = new ValueResultSet(connection, schema, data);
        valueSet.initialize();
        resultSet = valueSet;
        return this;
    }

    /**
     * Rewrites the parsed statement into a select over labelIds for the table. The returned set
     * and its column resolver both use that rewritten statement, and its table schemas are set to
     * null.
     */
    public IResultSet executeParsed(SqlParser parsed, CachedColumns labelIds,
                                    List<ResultRow> data, SqlTable table) throws Exception {
        SqlStatement statement = parsed.getStatement();
        SqlStatement adjustedStatement = ColumnResolver.buildSelectStatement(
                labelIds.toArray(), table, false, statement);
        CachedResultSet2 cacheSet =
                new CachedResultSet2(connection, adjustedStatement, data);

        cacheSet.setColumnProvider(new ColumnInfoResolver(
                adjustedStatement.getColumns(), labelIds.toArray()));
        cacheSet.setTableSchemas((Hashtable) null);

        return cacheSet;
    }

    public IResultSet executeQuery(CachedColumns labelIds,
                                   List<ResultRow> data, SqlTable table) throws Exception {
        // Maps the lowercased table name to labelIds, and the same map goes to both the column
        // resolver and setTableSchemas. Example: table 'Orders' gives key 'orders'.
        Hashtable nameCaseMap = new Hashtable();
        nameCaseMap.put(table.getName().toLowerCase(), labelIds);

        SqlQueryStatement query = ColumnResolver.createParser
                (labelIds, table.getName(), false).getSelect();
        ColumnInfoResolver3 columnResolver =
                new ColumnInfoResolver3(
                        connection, query, nameCaseMap, false);
        CachedResultSet2 cacheSet =
                new CachedResultSet2(connection, query, data);

        cacheSet.setColumnProvider(columnResolver);
        cacheSet.setTableSchemas(nameCaseMap);

        return cacheSet;
    }

    public IResultSet getResultSet() {
        return resultSet;
    }
}
