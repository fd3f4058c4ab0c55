/*
 * Evaluates RTRIM by reading the first argument as a string, with a null default, and passing it
 * to StringUtils3.trimEnd.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class RtrimFunction2 extends BaseFunction
{
	public RtrimFunction2()
	{
		super("RTRIM", 12, 1, 1);
	}

	public Object evaluate(FunctionEvaluationContext context, Object[] args)
			throws Exception
	{
		checkArgCount(args);
		return StringUtils3.trimEnd(sharedUtils.getValueAsString(args[0], null));
	}
}
