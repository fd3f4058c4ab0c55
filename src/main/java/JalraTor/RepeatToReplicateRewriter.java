package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

/**
 * Rewrites the REPEAT function to the REPLICATE function if its parameter count is 2.
 * 
 */
class RepeatToReplicateRewriter extends 
			FormulaHelper implements ColumnResolver2 {

	/** The name of the function this rewriter handles. */
	private static final String REPEAT_FUNCTION = "REPEAT"; 


	@Override
	public SqlExpression resolveExpression(SqlColumn expression) throws Exception {

		SqlCollection parameters = ((SqlFormulaColumn) expression).getParameters();
		// Only the two-parameter form is rewritten; any other count keeps REPEAT unchanged.
		if(parameters.size() == 2)
		{
			return createFormulaColumn("REPLICATE",
					parameters, (SqlFormulaColumn) expression);
		}

		return expression;
	}

	@Override
	public boolean isResolvable(SqlColumn expression) 
	{
		return isScalarFunctionNamed(REPEAT_FUNCTION, expression);
	}
}
