package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlXsertStatement;
import cdata.sql.TableInfo;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Helpers that read the connection's settings and the criteria of a parsed query: the values a
 * WHERE clause gives for a column, connection property values written back into a connection
 * string, the table and column metadata of a connection, and the time-check columns.
 */
public class ConnectionStringParser {

    public static final String FILE_SECRET_KEY = "rsb:filesecret";

    public enum ColumnType {
        UNKNOWN
    }

    /**
     * The value the column is compared with, searched through the AND nodes of the criteria: by
     * EQUAL alone with equalOnly, else by any operator, as in "version > 5". Null when no
     * comparison names the column.
     */
    public static SqlExpression findCriteriaValue(SqlConditionNode criteria, String column, boolean equalOnly) {
        List<SqlExpression> found = collectValues(criteria, column, equalOnly ? new ComparisonType[] {ComparisonType.EQUAL} : ComparisonType.values(), false, true);
        return found.size() > 0 ? found.get(0) : null;
    }

    /**
     * The first value compared with the column by one of the operators, through AND nodes.
     */
    public static SqlExpression findValueExpression(SqlConditionNode criteria, String column, ComparisonType[] operators) {
        List<SqlExpression> found = collectValues(criteria, column, operators, false, true);
        return found.size() > 0 ? found.get(0) : null;
    }

    /**
     * Every value compared with the column by EQUAL or LIKE, and each item of an IN list, through
     * AND and OR nodes.
     */
    public static SqlExpression[] findValueExpressions(SqlConditionNode criteria, String column) {
        List<SqlExpression> found = collectValues(criteria, column,
                new ComparisonType[] {ComparisonType.EQUAL, ComparisonType.LIKE, ComparisonType.IN}, true, false);
        return found.toArray(new SqlExpression[0]);
    }

    private static List<SqlExpression> collectValues(SqlExpression node, String column, ComparisonType[] operators, boolean throughOr, boolean firstOnly) {
        List<SqlExpression> values = new ArrayList<SqlExpression>();
        List<SqlExpression> pending = new ArrayList<SqlExpression>();
        if (node != null) {
            pending.add(node);
        }
        while (pending.size() > 0 && !(firstOnly && values.size() > 0)) {
            SqlExpression current = pending.remove(0);
            if (current instanceof SqlCondition) {
                SqlCondition compound = (SqlCondition) current;
                if (throughOr || compound.getLogicOp() == SqlLogicalOperator.And) {
                    pending.add(compound.getLeft());
                    pending.add(compound.getRight());
                }
            } else if (current instanceof SqlCriteria) {
                SqlCriteria comparison = (SqlCriteria) current;
                if (!(comparison.getLeft() instanceof SqlGeneralColumn)
                        || !StringUtils3.namesEqual(column, ((SqlGeneralColumn) comparison.getLeft()).getColumnName())
                        || !isOneOf(comparison.getOperator(), operators)) {
                    continue;
                }
                if (comparison.getRight() instanceof SqlExpressionList) {
                    for (SqlExpression item : ((SqlExpressionList) comparison.getRight()).getExprList()) {
                        values.add(item);
                    }
                } else {
                    values.add(comparison.getRight());
                }
            }
        }
        return values;
    }

    private static boolean isOneOf(ComparisonType operator, ComparisonType[] operators) {
        for (ComparisonType candidate : operators) {
            if (candidate == operator) {
                return true;
            }
        }
        return false;
    }

    /**
     * The expression as a parameter: a parameter expression is looked up in the collection, a
     * literal becomes an unnamed parameter holding its value, and no expression (or a parameter
     * the collection lacks) gives one holding null.
     */
    public static QueryParameter resolveParameter(QueryParameterCollection params, SqlValueExpression expr) {
        if (expr == null) {
            return new QueryParameter(null, null);
        }
        if (expr.isParameter()) {
            QueryParameter param = CriteriaUtil.findParameter(params, expr.getParameterName());
            return param != null ? param : new QueryParameter(expr.getParameterName(), null);
        }
        SqlValue value = expr.evaluate();
        return new QueryParameter(null, value.getDataType(), value.getOriginalValue());
    }

    /**
     * CriteriaUtil.parse, with every name lower-cased when lowerCaseNames is set.
     */
    public static Hashtable parse(String text, boolean lowerCaseNames) {
        Hashtable properties = CriteriaUtil.parse(text);
        if (!lowerCaseNames) {
            return properties;
        }
        Hashtable lowered = new Hashtable();
        for (Object name : properties.keySet()) {
            lowered.put(((String) name).toLowerCase(), properties.get(name));
        }
        return lowered;
    }

    public static boolean isNumeric(Object value) {
        return value instanceof Number;
    }

    /**
     * The value as CriteriaUtil.parse reads it back: quoted when it holds a ';', begins with a
     * quote or has spaces at either end.
     */
    public static String escapeValue(String value) {
        if (value == null) {
            return "";
        }
        boolean plain = value.indexOf(';') < 0 && !value.startsWith("'") && !value.startsWith("\"")
                && value.trim().length() == value.length();
        if (plain) {
            return value;
        }
        char quote = value.indexOf('"') < 0 ? '"' : '\'';
        return quote + value + quote;
    }

    /**
     * Copies every connection property into the row under its lower-case name, the names that
     * HttpMessage reads.
     */
    public static void populateRow(ResultRow row, IDataConnection connection) throws ConnectorException {
        for (String name : connection.listConnectionPropertyNames()) {
            String value = connection.getConnectionProperty(name);
            if (name != null && value != null) {
                row.setAttribute(name.toLowerCase(), value);
            }
        }
    }

    /**
     * The key material that the session's host protects its files with, stored in the session
     * under FILE_SECRET_KEY; without one, the session's files are plain.
     */
    public static FileUtilSecret getFileSecret(OperationContext session) {
        Object secret = session == null ? null : session.lookup(FILE_SECRET_KEY);
        return secret instanceof FileUtilSecret ? (FileUtilSecret) secret : FileUtilSecret.DEFAULT;
    }

    public static HttpMessage createMessage(ConnectionContext connection) throws ConnectorException {
        ResultRow row = new InMemoryDataItem();
        populateRow(row, connection);
        return new HttpMessage(row, connection.getLogger());
    }

    /**
     * The ReplicationTimeCheckColumns option: the columns that hold a row's last modified time, in
     * the order they are tried. Empty when the option is not set.
     */
    public static String[] getTimeCheckColumns(ExtendedDataConnection connection, SqlTable table, ILogger logger) {
        String[] columns = connection.getStringArrayOption(DbOptions.ReplicationTimeCheckColumns, new String[0]);
        if (logger != null && columns.length > 0) {
            logger.log(3, LogCategory.REPLICATION, "Time check columns for [{0}]: {1}", table == null ? "" : table.getName(), StringUtils3.join(",", columns));
        }
        return columns;
    }

    /**
     * The name of the single-column index a key column stands for: "pk_" and its catalog, schema,
     * table and column joined with "_", as the cached schema names the key constraint of each key
     * column.
     */
    public static String getIndexName(ColumnInfo column) {
        return "pk_" + column.getCatalogName() + "_" + column.getSchemaName() + "_" + column.getTableName() + "_" + column.getColumnName();
    }

    public static ColumnInfo[] getColumns(IDataConnection connection, String catalog, String schema, String table) throws ConnectorException {
        try {
            return connection.getColumns(catalog, schema, table);
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException("Core", StringUtils3.getErrorMessage(e), e);
        }
    }

    public static CachedColumns getColumns(ExtendedDataConnection connection, String catalog, String schema, String table) throws ConnectorException {
        return new CachedColumns(getColumns((IDataConnection) connection, catalog, schema, table));
    }

    /**
     * The first table of that name, or with includeViews the first view when no table has it;
     * with required a missing table is an error, otherwise null.
     */
    public static TableInfo getTable(IDataConnection connection, String catalog, String schema, String table, boolean includeViews, boolean required) throws ConnectorException {
        try {
            TableInfo[] found = connection.getTables(catalog, schema, table);
            if ((found == null || found.length == 0) && includeViews) {
                found = connection.getViews(catalog, schema, table);
            }
            if (found != null && found.length > 0) {
                return found[0];
            }
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException("Core", StringUtils3.getErrorMessage(e), e);
        }
        if (required) {
            throw new ConnectorException("Core", ErrorFactory4.localize("Table [{0}] was not found.", new Object[] {table}));
        }
        return null;
    }

    /**
     * Whether the statement writes the rows of a query (INSERT, UPSERT, UPDATE or DELETE with a
     * SELECT): a bulk operation, which records the outcome of each row in LastResultInfo.
     */
    public static boolean usesLastResultInfo(SqlStatement statement) {
        if (statement instanceof SqlXsertStatement) {
            return ((SqlXsertStatement) statement).getSelect() != null;
        }
        if (statement instanceof SqlUpdateStatement) {
            return ((SqlUpdateStatement) statement).getSelect() != null;
        }
        if (statement instanceof SqlDeleteStatement) {
            return ((SqlDeleteStatement) statement).getSelect() != null;
        }
        return false;
    }

    /**
     * Whether the query runs a stored procedure (command type 4, or an EXEC or CALL statement),
     * whose result columns are described by the procedure's output parameters.
     */
    public static boolean needsColumnInfo(SQLQuery query, ConnectionContext connection) {
        return query.getCommandType() == 4 || query.getQuery().IsStoredProcedure();
    }

    /**
     * Whether the query reads a pseudo table, a derived row set such as the alias of a PIVOT,
     * rather than a table of the source.
     */
    public static boolean isPseudoQuery(ConnectionContext connection, SQLQuery query) {
        SqlStatement statement = query.getQuery().getStatement();
        SqlTable table = statement == null ? null : statement.getTable();
        return table != null && table.isPseudoTable();
    }

    /**
     * Whether the query runs a stored procedure, which may return several results, each led by
     * its own "@isschema" rows.
     */
    public static boolean isMultipleResultQuery(SQLQuery query, ConnectionContext connection) {
        return needsColumnInfo(query, connection);
    }

    /**
     * The query with the connection's normalizations applied to a copy of its statement, so the
     * caller's parse keeps its form.
     */
    public static SQLQuery rewriteQuery(SQLQuery query, NormalizationOption options) throws Exception {
        SqlParser rewritten = (SqlParser) query.getQuery().clone();
        SqlParser.normalize(rewritten, null, options);
        SQLQuery result = new SQLQuery(rewritten, query.getCommandType(), query.getQueryId(), query.getBatchId());
        result.setSettings(query.getSettings());
        return result;
    }
}
