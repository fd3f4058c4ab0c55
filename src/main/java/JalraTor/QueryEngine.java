/*
 * Serves as the ExecutionContext for one QueryRequest and gathers its parameters, plan, table,
 * connection settings and converters at construction. Client and server type converters and
 * QueryOptions are built lazily and cached, so repeated calls return the same instance. Sub-query
 * results are grouped under lower-cased table keys in SubQueryTracker objects. advanceSubQueries
 * steps these through their results across registered expressions and closes them all once no
 * result can move further. getRowLimit decides whether a pushdown limit may apply, and
 * findParameter matches parameter names while ignoring a leading '@' or '?'.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.ILogger;
import cdata.sql.IValueConverter;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QueryEngine implements ExecutionContext {

    /**
     * Connection property name; when absent it defaults to false, so isCaseInsensitive reports
     * true.
     */
    public static final String CASE_SENSITIVE_KEY = "QueryEngineCaseSensitive";

    private QueryRequest query;
    private QueryParameterCollection parameters;
    private ExpressionContext context;
    private int rowLimit;
    private StatementPlan sessionState;
    private SqlTable table;

    private boolean useRsbTime;
    private boolean ignoreErrors;

    private DescriptorComparator subQueryResolver;
    private ContextComparator eventSink;

    private ExtendedDataConnection connection;
    private IValueConverter localConverter;
    private IValueConverter remoteConverter;

    private boolean caseSensitive;

    private Hashtable<String, SubQueryTracker> subQueries;

    private DataTypeConverter localCache;
    private DataTypeConverter remoteCache;

    private QueryOptions options;

    public QueryEngine(QueryRequest query, int limit, ExpressionContext context) {

        this.query = query;
        this.context = context;
        this.parameters = query.getQueryParameters();
        this.rowLimit = limit;
        this.sessionState = query.getContext();
        this.table = query.getTable();

        this.subQueryResolver = new VariableKey.KeyComparator(this);
        this.eventSink = new ComparisonCondition.OrderComparator(this);

        // The connection must be an ExtendedDataConnection, or this cast throws ClassCastException
        // before any other setup runs.
        this.connection = (ExtendedDataConnection) query.getConnection();
        this.useRsbTime = connection.getBooleanOption(DbOptions.UseRSBTime, false);
        this.caseSensitive = connection.getBooleanProperty(CASE_SENSITIVE_KEY, false);

        // These wrappers back getValueConverter and are separate from the converter copies cached
        // by getTypeConverter.
        this.localConverter = new ObjectConverter(connection.getClientConverter());
        this.remoteConverter = new ObjectConverter(connection.getServerConverter());
    }

    public static void logMessage(int level, String message, ILogger log) {
        log.log(level, LogCategory.ENGINE.withCode("EM"), message);
    }

    /**
     * Errors are always logged at level 6 through logMessage with the engine category.
     */
    public static void logError(String message, ILogger log) {
        logMessage(6, message, log);
    }

    @Override
    public ExtendedDataConnection getConnection() {
        return connection;
    }

    @Override
    public DataTypeConverter getTypeConverter(boolean local) {
        // The first call for each side stores the result of copy() on the connection's converter,
        // and later calls return that stored object.
        if (local) {
            if (localCache == null)
                localCache = connection.getClientConverter().copy();
            return localCache;
        } else {
            if (remoteCache == null)
                remoteCache = connection.getServerConverter().copy();
            return remoteCache;
        }
    }

    @Override
    public IValueConverter getValueConverter(boolean local) {
        return (local) ? localConverter : remoteConverter;
    }

    @Override
    public boolean useRsbTime() {
        return useRsbTime;
    }

    @Override
    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    @Override
    public void setIgnoreErrors(boolean value) {
        this.ignoreErrors = value;
    }

    @Override
    public void registerSubQuery(String lookup, SqlSubQueryExpression parsed, SubQueryResult result) {
        if (subQueries == null) {
            subQueries = new Hashtable<String, SubQueryTracker>();
        }

        // Null maps to "" and keys are lower-cased, so registering under "Orders" and "orders"
        // shares one tracker; the other sub-query methods apply the same rule.
        lookup = (lookup == null) ? "" : lookup.toLowerCase();

        SubQueryTracker values;
        if (subQueries.containsKey(lookup)) {
            values = subQueries.get(lookup);
        } else {
            values = new SubQueryTracker();
            subQueries.put(lookup, values);
        }

        // Registering the same expression again replaces its result but keeps its original
        // position in the advance order.
        values.add(parsed, result);
    }

    @Override
    public boolean advanceSubQueries(String table) throws Exception {
        if (subQueries == null) {
            return false;
        }

        table = (table == null) ? "" : table.toLowerCase();
        if (!subQueries.containsKey(table))
            return false;
        SubQueryTracker values = subQueries.get(table);

        // If any sub-query result can advance, signal that upward;
        // otherwise close all of them.
        if (values != null) {
            // A true result means some sub-query moved to a further state. Otherwise every result
            // for the table is closed and false is returned.
            if (values.advance(0))
                return true;
            else
                values.runAll();
        }

        return false;
    }

    @Override
    public boolean hasPendingSubQueries(String key) {
        if (subQueries == null)
            return false;
        key = (key == null) ? "" : key.toLowerCase();
        // True only when a tracker exists for the key and at least one of its results reports
        // keepOpen.
        return subQueries.containsKey(key) && subQueries.get(key).hasPending();
    }

    @Override
    public void closeSubQueries(String key) throws Exception {
        if (subQueries == null)
            return;
        key = (key == null) ? "" : key.toLowerCase();
        if (!subQueries.containsKey(key))
            return;
        subQueries.get(key).runAll();
    }

    @Override
    public DescriptorComparator getSubQueryResolver() {
        return subQueryResolver;
    }

    @Override
    public ContextComparator getEventSink() {
        return eventSink;
    }

    @Override
    public boolean isCaseInsensitive() {
        return !caseSensitive;
    }

    @Override
    public ExpressionContext getExpressionContext() {
        return context;
    }

    @Override
    public QueryParameterCollection getParameters() {
        return parameters;
    }

    class SubQueryTracker {

        /**
         * Hashtable keeps no order, so expressionOrder records registration order, and it rejects
         * null keys and values, so a null expression or result passed to add throws
         * NullPointerException.
         */
        private Hashtable<SqlSubQueryExpression, SubQueryResult> resultsByExpression = new Hashtable<SqlSubQueryExpression, SubQueryResult>();
        private List<SqlSubQueryExpression> expressionOrder = new ArrayList<SqlSubQueryExpression>();

        private SubQueryTracker() {
        }

        public void add(SqlSubQueryExpression expression, SubQueryResult result) {
            if (!resultsByExpression.containsKey(expression))
                expressionOrder.add(expression);
            resultsByExpression.put(expression, result);
        }

        /**
         * Works like an odometer over the registered expressions. With A then B, if
         * A.resetCache(false) fails but B.resetCache(false) succeeds, A is then reset with
         * resetCache(true) and true is returned. A level past the end returns false and stops the
         * recursion.
         */
        public boolean advance(int level) {
            if (level >= expressionOrder.size()) {
                return false;
            }

            SqlSubQueryExpression expression = expressionOrder.get(level);
            SubQueryResult result = resultsByExpression.get(expression);
            // If this level can move on by itself, deeper levels are left untouched.
            if (result.resetCache(false)) {
                return true;
            } else if (advance(level + 1)) {
                result.resetCache(true);
                return true;
            } else {
                return false;
            }
        }

        public boolean hasPending() {
            for (SqlSubQueryExpression node : expressionOrder) {
                SubQueryResult result = resultsByExpression.get(node);
                if (result.keepOpen())
                    return true;
            }
            return false;
        }

        public void runAll() throws Exception {
            for (SqlSubQueryExpression node : expressionOrder) {
                SubQueryResult result = resultsByExpression.get(node);
                result.closeCache();
            }
        }
    }

    @Override
    public int getRowLimit() {
        // A zero or schema-only limit is returned as is, and so is any value that is not a
        // pushdown limit.
        if (rowLimit == 0 || QueryKind.isSchemaOnly(rowLimit)) {
            return rowLimit;
        } else if (QueryKind.isPushdownLimit(rowLimit)) {
            SqlQueryStatement select = query.getQuery().getQuery().getSelect();
            if (select.getCriteria() != null || select.isJoinQuery() || select.isDistinct()
                    || select.getGroupBy().size() > 0 || select.getOrderBy().size() > 0) {
                return 0;
            }
            for (SqlColumn node : select.getColumns()) {
                if (node instanceof SqlFormulaColumn) {
                    if (QueryResolver.isAggregateName(node.getColumnName())) {
                        return 0;
                    }
                }
            }
        }
        return rowLimit;
    }

    @Override
    public StatementPlan getStatementPlan() {
        return sessionState;
    }

    @Override
    public SqlTable getTable() {
        return table;
    }

    @Override
    public ColumnInfoResolver2 getPlanContext() {
        return context.getResolver();
    }

    @Override
    public LimitSettings getLimitSettings() {
        return context.getContext();
    }

    @Override
    public QueryOptions getOptions() {
        // Built once from the connection and the expression context's limit settings, then reused.
        if (options == null)
            options = new QueryOptions(connection, getLimitSettings());
        return options;
    }

    @Override
    public QueryRequest getQueryRequest() {
        return query;
    }

    @Override
    public Object getBindingScope() {
        return query;
    }

    @Override
    public QueryParameter findParameter(String startAlias) throws Exception {
        QueryParameterCollection pset = getParameters();
        // With no parameters, schema-only requests get a VARCHAR placeholder named after the alias
        // with value "0"; any other request throws.
        if (pset == null || pset.isEmpty()) {
            if (QueryKind.isSchemaOnly(rowLimit))
                return new QueryParameter(startAlias, Types.VARCHAR, "0");
            else
                throw new Exception("Parameters not assigned");
        }

        // One leading '@' is stripped, and one leading '?' only when more characters follow, so
        // "@id" and "?id" both become "id" while a bare "?" stays. An empty alias throws
        // StringIndexOutOfBoundsException at charAt(0).
        if (startAlias.charAt(0) == '@'
                || (startAlias.charAt(0) == '?' && startAlias.length() > 1)) {
            startAlias = startAlias.substring(1);
        }

        for (QueryParameter p : pset) {
            String k = p.getName();
            if (k.charAt(0) == '@'
                    || (k.charAt(0) == '?' && k.length() > 1)) {
                k = k.substring(1);
            }
            // The first name in collection order that equals the alias, ignoring case, wins.
            if (StringUtils3.equalsIgnoreCase(startAlias, k)) {
                return p;
            }
        }

        throw new Exception("Parameter '" + startAlias + "' not found");
    }
}
