/*
 * Rewrites SELECT MIN(col) or MAX(col) over one plain table into an outer aggregate over a nested
 * query that orders by col and keeps one row, so a source that cannot push the aggregate down can
 * answer by sorting. createStatement returns null whenever the query shape does not fit. While it
 * tests each select column, isMinMaxColumn records in formulaColumns those whose function cannot
 * be pushed down, and that list drives the rewrite. executeQuery goes ahead only when the
 * connection can run the whole retrieval, or, when support is partial, can push the ORDER BY down.
 */
package JalraTor;

import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.SQLQuery;
import cdata.sql.SortOrder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

class MinMaxQueryRewriter extends SqlTableQueryBase {

    private static String minFunction = "MIN";
    private static String maxFunction = "MAX";
    /**
     * Filled by isMinMaxColumn during createStatement's column check, and holds only MIN/MAX
     * columns whose function is not push-downable.
     */
    private List<SqlFormulaColumn> formulaColumns = new ArrayList<SqlFormulaColumn>();

    public MinMaxQueryRewriter(QueryRequest request, IFunctionResolver functionResolver) {
        super(request, functionResolver);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean isMinMaxColumn(SqlExpression column) throws Exception {

        IFunction func = getAggregateFunction(column);

        if (func == null)
            return false;

        if (!StringUtils2.equalsIgnoreCase(func.getName(), minFunction)
                && !StringUtils2.equalsIgnoreCase(func.getName(), maxFunction))
            return false;

        // Only a single plain column argument qualifies: MAX(price) passes, while MAX(price + 1)
        // or a two-argument call does not.
        SqlCollection<SqlExpression> parameters = ((SqlFormulaColumn) column).getParameters();

        if (parameters == null || parameters.size() != 1 || parameters.get(0) instanceof SqlGeneralColumn == false)
            return false;

        // Push-downable MIN/MAX columns still pass the test but are not recorded, so they take no
        // part in building the inner columns.
        if (!isPushDownable(func))
            formulaColumns.add((SqlFormulaColumn) column);

        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected SqlQueryStatement createStatement(QueryRequest request) throws Exception {
        SQLQuery dsQuery = request.getQuery();
        SqlQueryStatement origStatement = dsQuery.getQuery().getSelect();

        if (!(origStatement instanceof SqlSelectStatement))
            return null;

        // Our shortcut strategy cannot be applied to queries with grouping/ordering
        if (origStatement.getGroupBy() != null && origStatement.getGroupBy().size() > 0)
            return null;

        if (origStatement.getOrderBy() != null && origStatement.getOrderBy().size() > 0)
            return null;

        SqlSelectStatement selectStatement = (SqlSelectStatement) origStatement;

        if (selectStatement.getHavingClause() != null)
            return null;

        SqlCollection<SqlTable> tables = selectStatement.getTables();

        if (tables == null || tables.size() != 1)
            return null;

        SqlTable table = origStatement.getTable();

        // We need to apply MIN/MAX strategy only for queries over a single table
        if (table.hasJoin() || table.isNestedQueryTable()
                || table.isNestedJoinTable() || table.isFunctionValueTable())
            return null;

        // Every select column must be a qualifying MIN/MAX, so a single plain column or other
        // aggregate cancels the rewrite.
        for (SqlColumn column : origStatement.getColumns()) {
            if (!isMinMaxColumn(column))
                return null;
        }

        SqlGeneralColumn orderColumn = null;
        SqlFormulaColumn orderFormula = null;

        SqlCollection<SqlColumn> innerColumns = null;
        for (SqlFormulaColumn formulaColumn : formulaColumns) {
            SqlCollection<SqlExpression> parameters = formulaColumn.getParameters();
            if (parameters == null || parameters.size() > 1)
                return null;

            SqlExpression parameter = parameters.get(0);
            if (!(parameter instanceof SqlGeneralColumn))
                return null;

            SqlGeneralColumn genColumn = (SqlGeneralColumn) parameter;
            // The first recorded column fixes the sort column and the function; each later one
            // must share both, so MIN(a) with MAX(a), or MAX(a) with MAX(b), returns null.
            if (orderColumn == null) {
                orderFormula = formulaColumn;
                orderColumn = genColumn;
            } else {
                if (!StringUtils2.equalsIgnoreCase(orderColumn.getColumnName(), genColumn.getColumnName())
                        || !StringUtils2.equalsIgnoreCase(orderFormula.getColumnName(), formulaColumn.getColumnName())) {
                    return null;
                }
            }

            // The inner query selects the bare argument column under the aggregate's alias, so
            // MAX(price) AS p becomes price AS p.
            SqlGeneralColumn innerColumn = new SqlGeneralColumn((SqlTable) table.clone(),
                    genColumn.getColumnName(), formulaColumn.getAlias());

            if (innerColumns == null)
                innerColumns = new SqlCollection<SqlColumn>();

            innerColumns.add(innerColumn);
        }

        // Reached when every MIN/MAX was push-downable, and then no rewrite is made.
        if (orderColumn == null)
            return null;

        // MIN sorts ascending and MAX descending, so the first row holds the extreme value.
        boolean isMin = StringUtils2.equalsIgnoreCase(orderFormula.getColumnName(), minFunction);

        // Starts from a clone of the original, and then only its columns, ordering and limit are
        // replaced.
        SqlSelectStatement innerSelect = (SqlSelectStatement) origStatement.clone();
        innerSelect.setColumns(innerColumns);

        SqlGeneralColumn orderColumnCopy = new SqlGeneralColumn((SqlTable) table.clone(),
                orderColumn.getColumnName());

        SqlOrderSpec sqlOrderSpec = new SqlOrderSpec(orderColumnCopy,
                isMin ? SortOrder.Asc : SortOrder.Desc, true, false);

        SqlCollection<SqlOrderSpec> sqlOrderSpecs = new SqlCollection<SqlOrderSpec>();
        sqlOrderSpecs.add(sqlOrderSpec);
        innerSelect.setOrderBy(sqlOrderSpecs);
        innerSelect.setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER, "1"));

        // Each outer column applies the same function to an inner alias, and over the single row
        // it yields that row's value, as in SELECT MAX(p) FROM (SELECT price AS p FROM t ORDER BY
        // price DESC LIMIT 1).
        SqlCollection<SqlColumn> outerColumns = new SqlCollection<SqlColumn>();
        for (SqlColumn column : innerColumns) {
            SqlCollection<SqlExpression> params = new SqlCollection<SqlExpression>();
            params.add(new SqlGeneralColumn(column.getAlias()));
            outerColumns.add(new SqlFormulaColumn(isMin ? minFunction : maxFunction, params));
        }

        // The nested query keeps the original table's alias.
        SqlTable nestedTable = SqlTable.createNestedQueryBuilder(innerSelect)
                .setAlias(table.getAlias()).build();

        SqlSelectStatement newSelectStatement = new SqlSelectStatement(origStatement.getDialectProcessor());
        newSelectStatement.setTable(nestedTable);
        newSelectStatement.setColumns(outerColumns);

        return newSelectStatement;
    }

    @Override
    protected MockQueryExecutor executeQuery(QueryContext extension, QueryRequest request, boolean validateOnly) throws Exception {
        SQLQuery query = request.getQuery();

        IQueryEvaluationResult evalResult = extension.evaluate(request);

        switch (evalResult.getResultInfo()) {
            // MIN/MAX strategy cannot be applied if retrieval query cannot be fully executed by the connector
            case None:
                // When the connector cannot run the retrieval at all, no result is produced here.
                return null;
            case Partial:
                TraceListener tracer = Logging.tracerFor(request);
                // For partial support a planner analyses the evaluation, and the rewrite proceeds
                // only if it can push the ORDER BY down, since the LIMIT 1 result depends on that
                // ordering.
                ExpressionContext planner = new ExpressionContext(query.getQuery().getStatement(),
                        extension.getConnection(),
                        extension.getSessionContext(), tracer);
                planner.analyze(evalResult, false);
                tracer.traceEvaluationResult(evalResult, planner.getRank());

                if (!planner.canPushOrderBy())
                    return null;

                break;
            default:
                break;
        }

        // Full support, and partial support that passed the check, both fall through to the base
        // execution.
        return super.executeQuery(extension, request, validateOnly);
    }

}
