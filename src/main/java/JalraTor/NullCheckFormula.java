package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;
import java.util.List;

/**
 * ISNULL formula whose result is converted to the data type of its first argument, or of the
 * second when the first is the NULL literal.
 */
final class NullCheckFormula extends FunctionFormula
{
  public NullCheckFormula(SqlFormulaColumn selectColumn, List<IFormula> arguments)
  {
    super(selectColumn, "ISNULL", arguments);
  }
  
  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet row) throws Exception
  {
    Object val = super.evaluate(context, row);
    // A null result is returned as is, without conversion.
    if (val == null) return null;
    ResultDataType resultType = getResultDataType(context);
    return context.getConverter().getValueAsObject(val, resultType.DataType, resultType.Scale, null);
  }
  
  private ResultDataType cachedResultDataType;
  
  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception
  {
	// The type is computed once from the first argument and reused, so it must not depend on the
	// context passed in later calls.
	if (cachedResultDataType == null) {
		IFormula formula = getArgument(0);
		cachedResultDataType = formula.getResultDataType(context);
		if (cachedResultDataType.DataType == Types.NULL && getArgumentCount() > 1)
			cachedResultDataType = getArgument(1).getResultDataType(context);
	}
	return cachedResultDataType;
  }
}
