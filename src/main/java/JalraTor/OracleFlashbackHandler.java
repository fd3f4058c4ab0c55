/*
 * Reads table history from Oracle flashback archives for a replication source. Each table gets a
 * cached TableArchive keyed by its quoted name, holding whether flashback is enabled and the
 * lowest and highest versions_startscn. The start and end positions, and comparePosition, are
 * answered from that entry. executeQuery rewrites an incoming select into SQL built by the
 * subclass, taking the starting SCN from the check-column criterion, then drops the cache entry.
 * The next call therefore reloads the range from the database.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;

abstract class OracleFlashbackHandler implements BinlogSource {
    /**
     * Pseudo-column name that callers put in the WHERE clause to carry the SCN to resume from; it
     * is never a real table column.
     */
    protected static final String CHECK_COLUMN_NAME = "_cdatasync_checkcolumn";

    /**
     * Searched linearly with a case-insensitive key match; an entry lives until executeQuery or
     * release evicts it.
     */
    private ArrayList<TableArchive> cache = new ArrayList<>();
    private JdbcDataAccess connection;

    public OracleFlashbackHandler(JdbcDataAccess connection) {
        this.connection = connection;
    }

    @Override
    public void initialize(ArrayList<Object> cols, Object rows) throws Exception {
        //no-op
    }

    /**
     * On a cache miss this runs the enabled check and the version-range query before returning, so
     * the first position request for a table costs two database round trips.
     */
    @Override
    public String getStartPosition(String databaseName, String schemaName, String tableName) throws Exception {
        TableArchive table = getArchiveInfo(databaseName, schemaName, tableName);
        return StringUtils3.valueOf(table.minVersion);
    }

    @Override
    public String getEndPosition(String databaseName, String schemaName, String tableName) throws Exception {
        TableArchive table = getArchiveInfo(databaseName, schemaName, tableName);
        return StringUtils3.valueOf(table.maxVersion);
    }

    @Override
    public String getCheckColumnName(String databaseName, String schemaName, String tableName) throws Exception {
        return CHECK_COLUMN_NAME;
    }

    @Override
    public IResultSet executeQuery(IDataStatement stmt, QueryParameterCollection params) throws Exception {
        IResultSet res = null;
        ColumnInfo[] cols = null;

        // Anything other than a select statement skips the rewrite and returns a CachedResultSet
        // wrapping null results and null columns.
        if (stmt != null && stmt.getQuery() != null && stmt.getQuery().getQuery() != null && stmt.getQuery().getQuery().getSelect() != null) {
            SqlTable tableExpression = stmt.getQuery().getQuery().getSelect().getTable();

            TableArchive table = getArchiveInfo(tableExpression.getCatalog(), tableExpression.getSchema(), tableExpression.getName());

            if (table != null && table.enabled) {
                cols = connection.getColumns(tableExpression.getCatalog(), tableExpression.getSchema(), tableExpression.getName(), null);
                SqlCollection columns = stmt.getQuery().getQuery().getSelect().getColumns();

                // Holds one entry per select-list column, in select-list order. A slot stays null
                // when no table column matches by name ignoring case; if several match, the last
                // one wins.
                ColumnInfo[] tempCols = new ColumnInfo[columns.size()];

                for (int i = 0; i < columns.size(); i++) {
                    SqlColumn col = (SqlColumn)columns.get(i);

                    if (col instanceof SqlWildcardColumn) {
                        // A wildcard must be the only select item, because it replaces the whole
                        // array with every table column.
                        if (columns.size() > 1) {
                            throw new ConnectorException("OracleFlashback", "Cannot support replicating both wildcard column and general columns, table: " + tableExpression.getFullName());
                        }
                        tempCols = cols;
                    } else {
                        for (ColumnInfo info : cols) {
                            if (StringUtils3.equalsIgnoreCase(info.getColumnName(), col.getColumnName())) {
                                tempCols[i] = info;
                            }
                        }
                    }
                }

                SqlConditionNode criteria = stmt.getQuery().getQuery().getSelect().getCriteria();

                if (criteria != null) {
                    // The check-column value is resolved against the parameters and parsed as a
                    // long. Unparsable text keeps the cached minimum. For example, a bound value
                    // of "12345" sets minVersion to 12345, so the flashback query starts there.
                    SqlValueExpression val = (SqlValueExpression) ConnectionStringParser.findCriteriaValue(criteria, CHECK_COLUMN_NAME, false);
                    String scn = ConnectionStringParser.resolveParameter(params, val).getValueAsString();
                    table.minVersion = StringUtils3.parseLong(scn, table.minVersion);
                }

                // The subclass receives the cached entry, including the minVersion just
                // overwritten, and the resolved columns; those same columns are reported as the
                // result's metadata.
                String query = buildFlashbackSql(table, tempCols);
                cols = tempCols;

                // Replaces the caller's statement query in place, so the statement object now
                // carries the flashback SQL.
                stmt.setQuery(new SQLQuery(SqlParser.Parse(query), 1));

                res = connection.executeQuery(stmt, null, 0);

                // Evicting here discards the minVersion changed by this call, so later position
                // lookups reload the real range instead of reusing the request's SCN.
                evictArchiveInfo(tableExpression.getCatalog(), tableExpression.getSchema(), tableExpression.getName());
            } else {
                throw new ConnectorException("OracleFlashBack", "The feature is disabled");
            }
        }

        return new CachedResultSet(res, cols);
    }

    @Override
    public int comparePosition(String databaseName, String schemaName, String tableName, Object checkValue) throws Exception {
        // A null check value is treated as out of range.
        if (checkValue == null) {
            return JdbcDataAccess.SCOPE_2;
        }
        // Both lookups go through getArchiveInfo; the second is served from the cache filled by
        // the first.
        long min = getArchiveInfo(databaseName, schemaName, tableName).minVersion;
        long cur = getArchiveInfo(databaseName, schemaName, tableName).maxVersion;
        // Unparsable text becomes -1. Example with min 100 and max 200: 150 gives SCOPE_1, 200
        // gives SCOPE_3, and 50 or 250 gives SCOPE_2.
        long check = StringUtils3.parseLong((String)checkValue, -1L);

        if (check >= min && check < cur) {
            return JdbcDataAccess.SCOPE_1;
        } else if (check == cur) { //already up to date
            return JdbcDataAccess.SCOPE_3;
        } else {
            return JdbcDataAccess.SCOPE_2; //check value out of range
        }
    }

    @Override
    public void release(String databaseName, String schemaName, String tableName, Object token) throws Exception {
        //invalidate cache
        evictArchiveInfo(databaseName, schemaName, tableName);
    }

    @Override
    public boolean supportsIncremental() {
        return false;
    }

    @Override
    public boolean isRestartable() {
        return false;
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    protected abstract String buildFlashbackSql(TableArchive table, ColumnInfo[] cols);

    /**
     * Returns the cached entry or builds a new one. If loadVersionRange throws, the exception
     * propagates and nothing is added to the cache.
     */
    private TableArchive getArchiveInfo(String databaseName, String schemaName, String tableName) throws Exception {
        String key = buildKey(databaseName, schemaName, tableName);

        if (cache != null && cache.size() > 0) {
            for (int i = 0; i < cache.size(); i++) {
                if (StringUtils3.equalsIgnoreCase(cache.get(i).tableName, key)) {
                    return cache.get(i);
                }
            }
        }

        TableArchive table = new TableArchive();

        table.tableName = key;
        // The enabled check uses the bare table name, while the cache key and the version query
        // use the quoted, qualified key.
        table.enabled = isFlashbackEnabled(tableName);

        loadVersionRange(table);

        cache.add(table);

        return table;
    }

    /**
     * Queries DBA_FLASHBACK_ARCHIVE_TABLES for the table with STATUS ENABLED. It returns whether
     * the first row's TABLE_NAME equals the given name ignoring case. Errors are logged rather
     * than thrown, and the method then compares whatever was read.
     */
    private boolean isFlashbackEnabled(String tableName) {
        IResultSet res = null;
        String dummy = "";
        IDataStatement stmt = null;

        try {
            QueryParameterCollection params = new QueryParameterCollection();
            params.add(new QueryParameter("@p1", 12, tableName));
            params.add(new QueryParameter("@p2", 12, "ENABLED"));

            SqlColumn left = new SqlGeneralColumn("TABLE_NAME");
            SqlExpression right = new SqlValueExpression("@p1");

            SqlCriteria val1 = new SqlCriteria(left, ComparisonType.EQUAL, right);

            SqlColumn left1 = new SqlGeneralColumn("STATUS");
            SqlExpression right1 = new SqlValueExpression("@p2");

            SqlCriteria val2 = new SqlCriteria(left1, ComparisonType.EQUAL, right1);

            // Both conditions are joined with AND, so a row must match the name and have the
            // ENABLED status.
            SqlCondition condition = new SqlCondition(val1, SqlLogicalOperator.And, val2);

            SqlCollection cols = new SqlCollection();

            cols.add(new SqlGeneralColumn("TABLE_NAME", "TABLE_NAME", null));

            SqlSelectStatement select = new SqlSelectStatement(null);

            select.setTable(SqlTable.createBuilder("", "", "DBA_FLASHBACK_ARCHIVE_TABLES").build());
            select.setColumns(cols);

            select.addCondition(condition);

            SqlBuilder sql = SqlBuilder.createBuilder();

            sql.setStatement(select);

            stmt = connection.createStatement(new SQLQuery(SqlParser.Parse(sql.build()), 1));

            res = connection.executeQuery(stmt, params, 0);

            if (res.next()) {
                dummy = (String)res.getValue(0, 12);
            }
        } catch (Exception e) {
            connection.logMessage(StringUtils3.getErrorMessage(e), 2);
        } finally {
            // Result set and statement are closed separately, each swallowing its own close
            // failure, so a failing result-set close still lets the statement close.
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) { }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) { }
            }
        }
        return StringUtils3.equalsIgnoreCase(dummy, tableName);
    }

    /**
     * Runs a pass-through query over all versions of the table for the minimum and maximum
     * versions_startscn. It stores each into the entry only when the aliased column exists and the
     * value is not null; otherwise the field keeps its previous value. Errors are logged and
     * rethrown.
     */
    private void loadVersionRange(TableArchive table) throws Exception {
        IResultSet res = null;
        IDataStatement stmt = null;

        try {
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT MIN(versions_startscn) AS MINIMUM_VERSION, MAX(versions_startscn) AS CURRENT_VERSION FROM ");
            // Inserts the cache key, which is already a quoted, qualified identifier, directly
            // into the SQL text.
            sql.append(table.tableName);
            sql.append(" versions between SCN MINVALUE AND MAXVALUE");

            SqlPassThroughStatement statement = new SqlPassThroughStatement(new SqlTokenizer(sql.toString()), null);

            SqlBuilder builder = SqlBuilder.createBuilder();

            builder.setStatement(statement);

            stmt = connection.createStatement(new SQLQuery(SqlParser.Parse(builder.build()), 1));

            res = connection.executeQuery(stmt, null, 0);

            CachedColumns columnIndex = new CachedColumns(res.getMetadata());

            int min = columnIndex.indexOf("MINIMUM_VERSION", null);
            int max = columnIndex.indexOf("CURRENT_VERSION", null);

            if (res.next()) {
                Object dummy;

                if (min > -1) {
                    dummy = res.getValue(min, -5);
                    if (dummy != null) {
                        table.minVersion = ((Long)dummy).longValue();
                    }
                }

                if (max > -1) {
                    dummy = res.getValue(max, -5);
                    if (dummy != null) {
                        table.maxVersion = ((Long)dummy).longValue();
                    }
                }
            }
        } catch (Exception e) {
            connection.logMessage(StringUtils3.getErrorMessage(e), 2);
            throw e;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) { }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Builds a double-quoted, dot-separated name with a null or empty database or schema part left
     * out. For example, database D, no schema and table my"t give "D"."my""t".
     */
    private String buildKey(String databaseName, String schemaName, String tableName) {
        StringBuilder key = new StringBuilder();

        if (!StringUtils3.isNullOrEmpty(databaseName)) {
            key.append("\"").append(escapeIdentifier(databaseName)).append("\".");
        }
        if (!StringUtils3.isNullOrEmpty(schemaName)) {
            key.append("\"").append(escapeIdentifier(schemaName)).append("\".");
        }

        key.append("\"").append(escapeIdentifier(tableName)).append("\"");

        return key.toString();
    }

    // doubles embedded quotes so the name stays a single quoted identifier
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * Removes cache entries whose key matches ignoring case, so the next getArchiveInfo call
     * requeries the database.
     */
    private void evictArchiveInfo(String databaseName, String schemaName, String tableName) {
        String key = buildKey(databaseName, schemaName, tableName);

        if (cache != null && cache.size() > 0) {
            for (int i = 0; i < cache.size(); i++) {
                if (StringUtils3.equalsIgnoreCase(cache.get(i).tableName, key)) {
                    cache.remove(i);
                }
            }
        }
    }

    /**
     * Mutable per-table record; tableName holds the quoted key, and minVersion may be overwritten
     * by executeQuery.
     */
    class TableArchive {
        public String tableName;
        public boolean enabled = false;
        public long minVersion;
        public long maxVersion;
    }
}
