/*
 * Evaluates LTRIM: after checkArgCount the single argument is turned into a string, and
 * StringUtils3.trimLeading removes its leading part.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class LtrimFunction extends BaseFunction
{

	public LtrimFunction()
	{
		super("LTRIM", 12, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
	{
		checkArgCount(args);
		Object result = sharedUtils.getValueAsString(args[0], null);
		result = StringUtils3.trimLeading((String) result);
		return result;
	}

}
