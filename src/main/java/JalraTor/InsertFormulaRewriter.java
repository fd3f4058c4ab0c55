/*
 * Rewrites the four-argument INSERT(str, start, length, substr) scalar function into
 * CONCAT(SUBSTRING(str, 1, start - 1), substr, SUBSTRING(str, start + length)), so only SUBSTRING
 * and CONCAT are needed downstream. For INSERT('abcdef', 3, 2, 'XY') that is 'ab' + 'XY' + 'ef',
 * giving 'abXYef'.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class InsertFormulaRewriter extends FormulaHelper implements ColumnResolver2
{
	private static final String INSERT_FUNCTION = "INSERT";

	@Override
	public boolean isResolvable(final SqlColumn column)
	{
		return isScalarFunctionNamed(INSERT_FUNCTION, column);
	}

	@Override
	public SqlExpression resolveExpression(final SqlColumn column) throws Exception
    {
		// The cast needs a SqlFormulaColumn, which isResolvable is expected to have matched; any
		// other column type throws ClassCastException.
		SqlFormulaColumn insertFormula = (SqlFormulaColumn)column;
		SqlCollection parameters = insertFormula.getParameters();

		// Other argument counts are returned unchanged.
		if (parameters.size() != 4)
		{
			return column;
		}

		SqlExpression str = (SqlExpression)parameters.get(0);
		SqlExpression start = (SqlExpression)parameters.get(1);
		SqlExpression length = (SqlExpression)parameters.get(2);
		SqlExpression substr = (SqlExpression)parameters.get(3);

		// The same str expression object goes into both SUBSTRING calls, so the two parts share
		// one instance.
		SqlCollection left = new SqlCollection<SqlExpression>(3);
		left.add(str);
		left.add(new SqlValueExpression(SqlValueType.NUMBER, "1"));
		left.add(new SqlOperationExpression(SqlOperationType.MINUS, start, new SqlValueExpression(
				SqlValueType.NUMBER, "1")));
		SqlFormulaColumn leftPart = new SqlFormulaColumn("SUBSTRING", left);

		SqlCollection right = new SqlCollection<SqlExpression>(2);
		right.add(str);
		right.add(new SqlOperationExpression(SqlOperationType.PLUS, start, length));
		SqlFormulaColumn rightPart = new SqlFormulaColumn("SUBSTRING", right);

		SqlCollection functionParameters = new SqlCollection<SqlExpression>(3);
		functionParameters.add(leftPart);
		functionParameters.add(substr);
		functionParameters.add(rightPart);

		// The original column is passed along with the new CONCAT parameters.
		return createFormulaColumn("CONCAT", functionParameters, (SqlFormulaColumn)column);
	}
}
