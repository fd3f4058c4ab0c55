/*
 * SQL SQRT function that takes exactly one argument and returns a double; a null argument gives
 * null, and the root passes through toFiniteValue.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

public class SqrtFunction extends BaseFunction
{
	public SqrtFunction()
	{
		super("SQRT", Types.DOUBLE, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object [] args)
		throws Exception
	{
		checkArgCount(args);
		if (isNullValue(args[0])) return null;
		double value;
		value = sharedUtils.getValueAsDouble(args[0], 0.0);
		return toFiniteValue(Math.sqrt(value));
	}
}
