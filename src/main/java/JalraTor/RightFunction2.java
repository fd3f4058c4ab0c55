/*
 * Evaluates RIGHT(value, count), returning the last count characters of the first argument's
 * string form, or null when either argument is null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class RightFunction2 extends BaseFunction
{
	public RightFunction2()
	{
		super("RIGHT", 12, 2, 2);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] inputs) throws Exception
	{
		checkArgCount(inputs);

		if(isNullValue(inputs[0]) || isNullValue(inputs[1]))
			return null;        
        
		String value = sharedUtils.getValueAsString(inputs[0], null);
		
		int len = -1;
		int characters = sharedUtils.getValueAsInt(inputs[1], 0); // chars to get (from end)
		// A negative count is rejected with a localized Function error; zero yields an empty
		// string.
		if (characters < 0)
			throw ErrorFactory4.createException("Function", ErrorFactory4.localize("You must provide a positive number for the characters to count."), new Object[0]);

		// The start index is clamped at 0: RIGHT('abc', 2) gives "bc" and RIGHT('abc', 5) gives
		// "abc".
		return value.substring(Math.max(0, value.length() - characters), value.length());
	}
}
