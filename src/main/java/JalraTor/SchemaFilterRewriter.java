/*
 * Limits which query parts count as supported: a condition joined with OR, or a criterion other
 * than equality between one of the listed column names and a value, is reported unsupported, and
 * GROUP BY, HAVING, ORDER BY and joins are refused. evaluate then turns a result with no support
 * into a partial one, keeping its unsupported elements, operations and tips.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;

public final class SchemaFilterRewriter extends TraceMarkers {
	/**
	 * Left-hand column names whose equality criteria checkExpression accepts.
	 */
	private static final String[] SCHEMA_COLUMNS = { "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_SCHEMA",
			"REFERENCED_TABLE_SCHEMA", "ROUTINE_SCHEMA", "SPECIFIC_SCHEMA", "SPECIFIC_NAME", "db" };

	@Override
	protected IQueryEvaluationResult evaluate(SqlQueryStatement statement) {
		QueryEvaluationResult result = (QueryEvaluationResult) super.evaluate(statement);
		// A result without any support is reported as partial instead
		if (result.getResultInfo() == ResultInfo.None) {
			// Only the ResultInfo changes from None to Partial; the copied lists and tips keep the
			// base evaluation's details.
			QueryEvaluationResult result2 = new QueryEvaluationResult(ResultInfo.Partial);
			result2.setUnsupportedElements(result.getUnsupportedElements());
			result2.setUnsupportedOperations(result.getUnsupportedOperations());
			result2.setExecutionTips(result.getExecutionTips());
			result = result2;
		}

		return result;
	}

	@Override
	protected boolean checkExpression(SqlExpression exp)
    {
        if (exp instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition) exp;
            // An OR node rejects the whole condition; other operators go on to the base check.
            if (SqlLogicalOperator.Or == condition.getLogicOp())
            {
                reportUnsupportedItem(exp);
                return false;
            }

            return super.checkExpression(exp);
        }
        else if (exp instanceof  SqlCriteria)
        {

            SqlCriteria criteria = (SqlCriteria)exp;
            // Accepted only when the left side is a column, the operator is EQUAL and the name is
            // listed; e.g. TABLE_NAME = 'x' passes, while TABLE_NAME LIKE 'x' or 'x' = TABLE_NAME
            // is reported unsupported.
            if (criteria.getLeft() instanceof SqlColumn)
            {
            	String columnName = ((SqlColumn)criteria.getLeft()).getColumnName();
                if (ComparisonType.EQUAL ==criteria.getOperator()
                    && StringUtils3.contains(SCHEMA_COLUMNS, columnName, true))
                {
                    return true;
                }
            }

            reportUnsupportedItem(exp);
            return false;
        }

        return super.checkExpression(exp);
    }

    /**
     * Refused for every input, as are ORDER BY and joins below.
     */
    @Override
    protected boolean checkGroupBy(SqlExpression exp)
    {
        return false;
    }

    @Override
    protected boolean checkHaving(SqlConditionNode conditionNode)
    {
        // An absent HAVING clause is accepted; any present one is reported under
        // OperationRank.Having.
        if (null == conditionNode)
        {
            return true;
        }

        reportUnsupportedOperation(conditionNode, OperationRank.Having);
        return false;
    }

    @Override
    protected boolean checkOrderBy(SqlOrderSpec orderSpec)
    {
        return false;
    }

    @Override
    protected boolean checkJoin(SqlJoin join)
    {
        return false;
    }
}
