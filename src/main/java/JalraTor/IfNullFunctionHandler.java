/*
 * Rewrites a two-argument IFNULL formula column into an equivalent CASE formula column.
 * isResolvable checks the column shape, and resolveExpression relies on that check having passed,
 * because it casts the column and reads exactly two parameters without testing either.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;

final class IfNullFunctionHandler implements ColumnResolver2 {

    private static final String FUNCTION_NAME = "IFNULL";

    @Override
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        // The cast and the get(0) and get(1) calls only succeed for columns that isResolvable
        // accepted; any other column fails here with a cast or index exception.
        SqlFormulaColumn functionColumn = (SqlFormulaColumn)column;
        SqlExpression caseExpr = functionColumn.getParameters().get(0);
        SqlExpression elseExpr = functionColumn.getParameters().get(1);
        SqlCollection conditions = new SqlCollection();
        // For IFNULL(a, b) the CASE parameter list becomes null, then the condition a IS NOT NULL,
        // then a as its result, then b as the else result.
        conditions.add(null);
        conditions.add(new SqlCriteria(caseExpr,ComparisonType.IS_NOT, SqlValueExpression.getNullValueInstance()));
        conditions.add(caseExpr);
        conditions.add(elseExpr);
        // The original alias is carried over so that the rewritten column keeps the name the query
        // gave it.
        if (functionColumn.hasAlias()) {
            return new SqlFormulaColumn("CASE", functionColumn.getAlias(), conditions);
        } else {
            return new SqlFormulaColumn("CASE", conditions);
        }
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        if (!(column instanceof SqlFormulaColumn)) {
            return false;
        }
        SqlFormulaColumn functionColumn = (SqlFormulaColumn)column;
        // The name comparison ignores case, so ifnull matches too, while calls with one or three
        // arguments are not rewritten.
        return (StringUtils3.equalsIgnoreCase(FUNCTION_NAME, functionColumn.getColumnName()) && 2 == functionColumn.getParameters().size());
    }
}
