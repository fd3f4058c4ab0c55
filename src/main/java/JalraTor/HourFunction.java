/*
 * Evaluates HOUR: after checkArgCount, a null argument returns null; otherwise the argument is
 * read as a date-time and its hour returned.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class HourFunction extends BaseFunction
{

	public HourFunction()
	{
		super("HOUR", 4, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
	{
		checkArgCount(args);
		if (isNullValue(args[0]))
		{
			return null;
		}
		return sharedUtils.getValueAsRSBDateTime(args[0], new DateTimeValue()).getHour();
	}

}
