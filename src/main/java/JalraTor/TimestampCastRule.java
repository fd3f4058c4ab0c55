/*
 * Rewrites a TIMESTAMP(...) call with one or two arguments into a CAST to "timestamp", joining a
 * two-argument form with a space through CONCAT first. isResolvable picks the columns;
 * resolveExpression builds the replacement and keeps the alias.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

final class TimestampCastRule implements ColumnResolver2
{
	private static final String TYPE_NAME = "TIMESTAMP";
	private static final SqlValueExpression SPACE_VALUE = new SqlValueExpression(new SqlValue(SqlValueType.STRING, " "));
	private static final SqlValueExpression TIMESTAMP_VALUE = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "timestamp"));

	@Override
	public SqlExpression resolveExpression(SqlColumn column) throws Exception
	{
		if (StringUtils3.equalsIgnoreCase(TYPE_NAME, column.getColumnName()))
		{
			// The cast holds for columns accepted by isResolvable, which checks the type first.
			SqlFormulaColumn formula = (SqlFormulaColumn) column;
			SqlCollection parameters = new SqlCollection();

			if (formula.getParameters().size() == 2)
			{
				// TIMESTAMP(d, t) becomes CAST(CONCAT(d, ' ', t), 'timestamp').
				SqlCollection concatParams = new SqlCollection();
				concatParams.add(formula.getParameters().get(0));
				concatParams.add(SPACE_VALUE);
				concatParams.add(formula.getParameters().get(1));
				parameters.add(new SqlFormulaColumn("CONCAT", concatParams));
			}
			else
				parameters.addAll(formula.getParameters());
			
			// The target type goes last, after the value to convert.
			parameters.add(TIMESTAMP_VALUE);
			
			return new SqlFormulaColumn("CAST", formula.getAlias(), parameters);
		}

		// Columns with any other name pass through unchanged.
		return column;
	}

	@Override
	public boolean isResolvable(SqlColumn column) {
		if (!(column instanceof SqlFormulaColumn))
			return false;	
		SqlFormulaColumn formula = (SqlFormulaColumn) column;
		return (StringUtils3.equalsIgnoreCase(TYPE_NAME, formula.getColumnName()) && (1 == formula.getParameters().size() || 2 == formula.getParameters().size()));
	}
}
