/*
 * Turns a query with one or more chained CROSS APPLY table-valued functions into a plain query the
 * provider can run, and adds the columns needed to evaluate those functions afterwards.
 * simplifyCrossApply clones the parsed query and runs CrossApplyRemover over the clone. The
 * remover strips CROSS APPLY from tables and drops the select columns and conditions that use
 * columns the CROSS APPLY declares. rewriteSelect then walks the CROSS APPLY chain of the
 * unmodified query and appends each function's first argument as a column named "__ca__" plus its
 * 1-based position. The other helpers read the function's positional arguments: a column
 * expression, a root path and a flags value.
 */
package JalraTor;

import cdata.sql.SQLQuery;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

/**
 * Simplifies queries with CROSS APPLY clauses to the simplest form that can be
 * passed to the provider. Parts of the query that need CROSS APPLY processing
 * will be processed in post-processing.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class CrossApplyUtil {

    // Index 0 holds the expression whose values feed the function; returns null when the call has
    // no parameters at all.
    public static SqlExpression getFirstArgument(SqlCrossApply crossApply) throws Exception{
        return getArgument(crossApply, 0);
    }

    // Reads the second argument as a string, returning null when it is absent. A present but
    // non-constant argument, such as a column reference, raises a ConnectorException naming
    // RootPath.
    public static String getRootPath(SqlCrossApply crossApply) throws Exception {
        SqlExpression arg = getArgument(crossApply, 1);
        if (arg != null) {
            if(!arg.isEvaluatable()) {
                throw ErrorFactory4.create("ConnectorException", "Argument '{0}' to table-valued function '{1}' must be a constant expression.",
                        new Object[] {"RootPath", getFunctionName(crossApply)});
            }
            return arg.evaluate().getValueAsString("");
        }
        return null;
    }

    // Reads the third argument as an int, with 0 when it is absent. A non-constant argument raises
    // the same ConnectorException as getRootPath, naming Flags.
    public static int getFlags(SqlCrossApply crossApply) throws Exception {
        SqlExpression arg = getArgument(crossApply, 2);
        if (arg != null) {
            if(!arg.isEvaluatable()) {
                throw ErrorFactory4.create("ConnectorException", "Argument '{0}' to table-valued function '{1}' must be a constant expression.",
                        new Object[] {"Flags", getFunctionName(crossApply)});
            }
            return arg.evaluate().getValueAsInt(0);
        }
        return 0;
    }

    // Returns null rather than throwing when ind is past the end, e.g. ind 2 on a call with two
    // parameters; the getters above treat that as "not given".
    public static SqlExpression getArgument(SqlCrossApply crossApply, int ind) {
        SqlFormulaColumn fun = crossApply.getTableValuedFunction();
        return fun.getParameters().size() > ind ? fun.getParameters().get(ind) : null;
    }

    public static String getFunctionName(SqlCrossApply crossApply) {
        return crossApply.getTableValuedFunction().getFullName();
    }

    /**
     * Simplifies a query with CROSS APPLY clause to the simplest possible form that is
     * supported by the provider.
     *
     * @throws Exception if there are invalid arguments in table-valued functions.
     */
    public static SQLQuery simplifyCrossApply(SQLQuery query, int[] cols) throws Exception {
        // CrossApplyRemover changes only this clone, so the caller's query keeps its CROSS APPLY
        // chain for rewriteSelect to read.
        SqlParser simplifiedQuery = (SqlParser)query.getQuery().clone();
        (new CrossApplyRemover()).modify(simplifiedQuery);
        // Records how many columns survive removal, before the "__ca__" columns are appended, so
        // the caller can tell where the helper columns start; if one of three select columns is
        // declared by the CROSS APPLY, cols[0] is 2 and __ca__1 becomes the third column.
        cols[0] = simplifiedQuery.getSelect().getColumns().size();
        //Return columns required to compute the CROSS APPLY for post-processing
        SqlParser ret = rewriteSelect(query.getQuery(), simplifiedQuery);
        // Carries over the incoming command type, batch id and settings so the rewritten query
        // runs with the same options.
        SQLQuery res = new SQLQuery(ret, query.getCommandType(), null, query.getBatchId());
        res.setSettings(query.getSettings());
        return res;
    }

    private static SqlParser rewriteSelect(SqlParser original, SqlParser simplifiedQuery) throws Exception{
        SqlQueryStatement select = simplifiedQuery.getSelect();
        // The chain is read from the original query because CrossApplyRemover has already cleared
        // it from the simplified one.
        SqlCrossApply crossApply = original.getSelect().getTable().getCrossApply();
        SqlCollection columns = select.getColumns();
        int col = 0;
        while(crossApply != null) {
            // Incremented before use, so two chained CROSS APPLY clauses yield __ca__1 and __ca__2
            // in chain order.
            col++;
            SqlExpression arg0 = getFirstArgument(crossApply);
            if(arg0 != null) {
                columns.add(toColumn(arg0, "__ca__" + col));
            }
            else {
                // Every function in the chain needs a first argument; one with no parameters
                // aborts the whole rewrite.
                throw ErrorFactory4.create("ConnectorException", "Table-valued function '{0}' requires a column reference as the first argument.",
                        new Object[] {});
            }
            crossApply = crossApply.getCrossApply();
        }
        select.setColumns(columns);
        return new SqlParser(select);
    }

    // Rebuilds the expression as a select column carrying the given alias, keeping its table,
    // parameters, over clause or operands; each branch creates a new object instead of renaming
    // the one passed in. Expression kinds not listed raise an "Invalid expression type" error.
    private static SqlColumn toColumn(SqlExpression expression, String name) throws Exception{
        if(expression instanceof SqlGeneralColumn) {
            SqlGeneralColumn gc = (SqlGeneralColumn)expression;
            return new SqlGeneralColumn(gc.getTable(), gc.getColumnName(), name);
        }
        else if(expression instanceof SqlConstantColumn) {
            SqlConstantColumn cc = (SqlConstantColumn)expression;
            return new SqlConstantColumn(name, (SqlValueExpression)cc.getExpr());
        }
        else if(expression instanceof SqlAnalyticFormulaColumn) {
            SqlAnalyticFormulaColumn afc = (SqlAnalyticFormulaColumn)expression;
            return new SqlAnalyticFormulaColumn(afc.getColumnName(), name, afc.getParameters(), true, afc.getOverClause(), afc.getNullPolicy());
        }
        else if(expression instanceof SqlFormulaColumn) {
            SqlFormulaColumn fc = (SqlFormulaColumn)expression;
            return new SqlFormulaColumn(fc.getColumnName(), name, fc.getParameters(), fc.getOverClause());
        }
        else if(expression instanceof SqlOperationColumn) {
            SqlOperationColumn oc = (SqlOperationColumn)expression;
            return new SqlOperationColumn(name, (SqlOperationExpression)oc.getExpr());
        }
        else if(expression instanceof SqlOperationExpression) {
            SqlOperationExpression oe = (SqlOperationExpression)expression;
            return new SqlOperationColumn(name, oe);
        }
        else if(expression instanceof SqlValueExpression) {
            SqlValueExpression ve = (SqlValueExpression)expression;
            return new SqlConstantColumn(name, ve);
        }
        else if(expression instanceof SqlSubQueryExpression) {
            return new SqlSubQueryColumn(name, (SqlSubQueryExpression)expression);
        }
        throw ErrorFactory4.create("simplifyCrossApplyQuery", "Invalid expression type", new Object[]{});
    }

    // SqlModifier pass that removes CROSS APPLY from a query. Tables lose their CROSS APPLY and
    // pivot, columns the CROSS APPLY declares become null, and conditions shrink around operands
    // that became null. Returning null from these overrides means the node is to be removed.
    static class CrossApplyRemover extends SqlModifier {

        /**
         * The CROSS APPLY taken off the last table that had one, kept so column checks still see
         * it after that table has been replaced.
         */
        private SqlCrossApply crossApply;

        private CrossApplyRemover() {}

        @Override
        protected SqlTable modifyTable(SqlTable table) throws Exception {
            if(table.hasCrossApply()) {
                crossApply = table.getCrossApply();
                // Keeps the name, alias, join, nested join, subquery and table-valued function,
                // but clears both CROSS APPLY and pivot.
                return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                    .setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin())
                    .setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction())
                    .setCrossApply(null).setPivot(null).build();
            }
            return table;
        }

        @Override
        protected SqlConditionNode modifyCondition(SqlConditionNode cond) throws Exception{
            // Conditions of other kinds, and in-select or criteria conditions whose operands did
            // not change, are handled by the base modifier.
            if(cond instanceof SqlCondition) {
                return modifyCondition((SqlCondition)cond);
            }
            else {
                if(cond instanceof SqlConditionInSelect) {
                    SqlConditionInSelect cis = (SqlConditionInSelect)cond;
                    // If the tested expression was removed, the whole IN/ALL subquery condition is
                    // dropped; the right-hand subquery itself is kept unchanged.
                    SqlExpression left = modifyExpression(cis.getLeft());
                    if(left == null) {
                        return null;
                    }
                    else {
                        if(left != cis.getLeft()) {
                            return new SqlConditionInSelect(left, cis.getRightQuery(), cis.isAll(), cis.getOperator());
                        }
                    }
                }
                else if(cond instanceof SqlCriteria) {
                    SqlCriteria criteria = (SqlCriteria)cond;
                    SqlExpression sqlLeft = modifyExpression(criteria.getLeft());
                    // A criteria with no right operand survives only while its left operand does.
                    if(criteria.getRight() == null) {
                        if(sqlLeft == null) {
                            return null;
                        }
                        else {
                            if(sqlLeft != criteria.getLeft()) {
                                return new SqlCriteria(sqlLeft, criteria.getOperator(), criteria.getCustomOp(), null, criteria.getEscape());
                            }
                        }
                    }
                    else {
                        SqlExpression right = modifyExpression(criteria.getRight()),
                            escape = modifyExpression(criteria.getEscape());
                        // In a binary criteria, losing either side removes it; a changed escape
                        // expression alone is enough to rebuild it.
                        if(sqlLeft == null || right == null) {
                            return null;
                        }
                        if(sqlLeft != criteria.getLeft() || right != criteria.getRight() ||
                                escape != criteria.getEscape()) {
                            return new SqlCriteria(sqlLeft, criteria.getOperator(), criteria.getCustomOp(), right, escape);
                        }
                    }
                }
                return super.modifyCondition(cond);
            }
        }

        /**
         * Under AND the surviving side replaces the whole condition, so "t.a = 1 AND ca.x = 2"
         * becomes "t.a = 1" when ca.x is declared by the CROSS APPLY. Under any other logical
         * operator, losing either side drops the whole condition, so "t.a = 1 OR ca.x = 2" is
         * removed entirely and does not narrow the provider query to "t.a = 1".
         */
        private SqlConditionNode modifyCondition(SqlCondition cond) throws Exception{
            SqlExpression left = modifyExpression(cond.getLeft());
            SqlExpression right = modifyExpression(cond.getRight());
            if((left == null || right == null) && cond.getLogicOp() != SqlLogicalOperator.And) {
                return null;
            }
            if(left == null) {
                // A surviving side that is not a condition node cannot stand alone as a condition,
                // so the condition is dropped.
                if(right instanceof SqlConditionNode) {
                    return (SqlConditionNode)right;
                }
                return null;
            }
            else {
                if(right == null) {
                    if(left instanceof SqlConditionNode) {
                        return (SqlConditionNode)left;
                    }
                    return null;
                }
                else {
                    // Unchanged conditions are returned as the same object; a new node is built
                    // only when an operand was replaced.
                    if(left != cond.getLeft() || right != cond.getRight()) {
                        return new SqlCondition(left, cond.getLogicOp(), right);
                    }
                }
            }
            return cond;
        }

        @Override
        protected SqlColumn modifyColumn(SqlColumn col) throws Exception{
            if(isCrossApplyColumn(col)) {
                return null;
            }
            return col;
        }

        /**
         * Only plain column references are checked; formulas, constants and other column kinds are
         * kept even if they mention CROSS APPLY columns.
         */
        private boolean isCrossApplyColumn(SqlColumn col) {
            if(col instanceof SqlGeneralColumn) {
                SqlCrossApply ca = findCrossApply();
                if(ca != null) {
                    return ca.declaresColumn(col, true);
                }
            }
            return false;
        }

        /**
         * Prefers a CROSS APPLY still attached to the current statement's table, taken from the
         * statement field inherited from SqlModifier; once modifyTable has replaced that table, it
         * falls back to the one captured in the field.
         */
        private SqlCrossApply findCrossApply() {
            SqlCrossApply fromStatement = statement.getTable().getCrossApply();
            return fromStatement != null ? fromStatement : crossApply;
        }
    }

}
