/*
 * Rewrites a single-table SELECT into an outer query over a COUNT(*) subquery. It applies when
 * every column is COUNT(1) or SUM(1) and the HAVING clause compares such an aggregate with an
 * integer literal. The HAVING test moves to the outer WHERE. createStatement runs its checks in
 * order and returns null at the first one that fails, so null means the query is left as it is.
 * collectAggregate both tests an expression and records push-down-capable aggregates in
 * aggregateColumns, which rewriteCriteria and createStatement then share.
 */
package JalraTor;

import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlWildcardColumn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class AggregateHavingRewriter extends SqlTableQueryBase {
    private static String sumName = "SUM";
    private static String countName = "COUNT";

    /**
     * Filled by collectAggregate with the aggregates that isPushDownable accepts, across every
     * call on this instance; createStatement gives up if it is still empty after the columns and
     * HAVING are scanned.
     */
    private List<SqlFormulaColumn> aggregateColumns = new ArrayList<SqlFormulaColumn>();

    public AggregateHavingRewriter(QueryRequest request, IFunctionResolver functionResolver) {
        super(request, functionResolver);
    }

    /**
     * Each call builds a fresh COUNT(*) column, and countColumn delegates here. The subquery
     * column, the outer columns and the rewritten criteria all take their alias from columns built
     * the same way.
     */
    private SqlFormulaColumn wildcardCountColumn() {
        SqlCollection params = new SqlCollection();
        params.add(new SqlWildcardColumn());
        return new SqlFormulaColumn(countName, params);
    }

    private SqlFormulaColumn countColumn() {
        return wildcardCountColumn();
    }

    /**
     * Evaluates the expression and accepts only values typed Types.INTEGER. With mustBeOne set the
     * value must also read as 1, so COUNT(1) passes but COUNT(2) does not.
     */
    private boolean isIntegerLiteral(SqlExpression expression, boolean mustBeOne) throws Exception {
        SqlValue v = expression.evaluate();
        if (v != null && v.getDataType() == Types.INTEGER) {
            if (!mustBeOne || v.getValueAsInt(-1000) == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for COUNT or SUM, matched ignoring case, with exactly one argument equal to
     * integer 1, whether or not it can be pushed down; only the push-down-capable ones are
     * recorded.
     */
    private boolean collectAggregate(SqlExpression expression) throws Exception {
        IFunction function = getAggregateFunction(expression);
        if (function == null) {
            return false;
        }

        if (!StringUtils2.equalsIgnoreCase(function.getName(), countName) && !StringUtils2.equalsIgnoreCase(function.getName(), sumName)) {
            return false;
        }

        SqlCollection parameters = ((SqlFormulaColumn) expression).getParameters();
        if (parameters == null || parameters.size() != 1 || !isIntegerLiteral((SqlExpression) parameters.get(0), true)) {
            return false;
        }

        if (isPushDownable(function)) {
            aggregateColumns.add((SqlFormulaColumn) expression);
        }

        return true;
    }

    /**
     * Accepts only a single SqlCriteria with one side an accepted aggregate and the other an
     * integer literal. It swaps the aggregate side for a reference to the COUNT(*) alias and keeps
     * the operator and literal, so HAVING 5 < SUM(1) becomes 5 < the count alias; otherwise it
     * returns null.
     */
    private SqlCriteria rewriteCriteria(SqlConditionNode condition) throws Exception {
        if (!(condition instanceof SqlCriteria)) {
            return null;
        }

        SqlCriteria criteria = (SqlCriteria) condition;
        // If the left side is an aggregate but the right is not a literal, the right side is still
        // tested as an aggregate below; each successful collectAggregate call may add to
        // aggregateColumns.
        if (collectAggregate(criteria.getLeft()) && isIntegerLiteral(criteria.getRight(), false)) {
            return new SqlCriteria(
                new SqlGeneralColumn(countColumn().getAlias()),
                criteria.getOperator(),
                criteria.getRight()
            );
        } else if (collectAggregate(criteria.getRight()) && isIntegerLiteral(criteria.getLeft(), false)) {
            return new SqlCriteria(
                criteria.getLeft(),
                criteria.getOperator(),
                new SqlGeneralColumn(countColumn().getAlias())
            );
        } else {
            return null;
        }
    }

    /**
     * Checks, in order: a plain SELECT, no GROUP BY, no ORDER BY, a table without joins, nested
     * queries or table functions, at least one column, every column an accepted aggregate, a
     * rewritable HAVING, and at least one push-down-capable aggregate.
     */
    @Override
    protected SqlQueryStatement createStatement(QueryRequest request) throws Exception {
        SqlQueryStatement baseSelect = request.getQuery().getQuery().getSelect();

        if (!(baseSelect instanceof SqlSelectStatement)) {
            return null;
        }

        if (baseSelect.getGroupBy() != null && baseSelect.getGroupBy().size() > 0) {
            return null;
        }

        if (baseSelect.getOrderBy() != null && baseSelect.getOrderBy().size() > 0) {
            return null;
        }

        SqlTable table = baseSelect.getTable();
        if (table.hasJoin() || table.isNestedQueryTable() || table.isNestedJoinTable() || table.isFunctionValueTable()) {
            return null;
        }

        SqlCollection columns = baseSelect.getColumns();
        if (columns.size() == 0) {
            return null;
        }

        // A single non-aggregate column, such as a plain field, is enough to abandon the rewrite.
        for (SqlColumn column : (SqlCollection<SqlColumn>) columns) {
            if (!collectAggregate(column)) {
                return null;
            }
        }

        SqlCriteria having = rewriteCriteria(((SqlSelectStatement) baseSelect).getHavingClause());
        if (having == null) {
            return null;
        }

        if (aggregateColumns.size() == 0) {
            return null;
        }

        // All checks passed; build the rewritten query
        SqlSelectStatement subquery = (SqlSelectStatement) baseSelect.clone();
        // The subquery becomes the outer table under the original table's alias, so outer
        // references resolve against it.
        SqlTable subqueryTable = SqlTable.createBuilder(baseSelect.getTableName())
            .setQuery(subquery)
            .setAlias(baseSelect.getTable().getAlias()).build();

        SqlCollection rewrittenColumns = new SqlCollection();
        // Each original column becomes a reference to the subquery's COUNT(*) alias under the
        // original column alias; COUNT(1) and SUM(1) both add 1 per row.
        for (SqlColumn column : baseSelect.getColumns()) {
            rewrittenColumns.add(new SqlGeneralColumn(subqueryTable, countColumn().getAlias(), column.getAlias()));
        }

        // Outer query and subquery start as clones of the same statement. HAVING is cleared on
        // both so the condition is tested only once, as the outer WHERE.
        SqlSelectStatement outer = (SqlSelectStatement) baseSelect.clone();
        outer.setHavingClause(null);
        SqlCollection subqueryColumns = new SqlCollection();
        subqueryColumns.add(countColumn());
        subquery.setHavingClause(null);
        subquery.setColumns(subqueryColumns);


        // Only the outer criteria are replaced, so any original WHERE stays on the subquery. For
        // example, SELECT COUNT(1) AS n FROM t HAVING COUNT(1) > 5 reads as an outer select of the
        // count alias AS n from (SELECT COUNT(*) FROM t) t WHERE count alias > 5.
        outer.setTable(subqueryTable);
        outer.setCriteria(having);
        outer.setColumns(rewrittenColumns);

        return outer;
    }

}
