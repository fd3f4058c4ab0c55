/*
 * Evaluates UNICODE(value), returning the UTF-16 code unit of the first character of the
 * argument's string form as an int, 0 for an empty string and null for a null argument.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class UnicodeFunction2 extends BaseFunction
{
	public UnicodeFunction2()
	{
		super("UNICODE", Types.INTEGER, 1, 1);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] inputs) throws Exception
	{
		checkArgCount(inputs);

		if(isNullValue(inputs[0]))
			return null;                
        
		String value = sharedUtils.getValueAsString(inputs[0], null);
		
		return value.isEmpty() ? 0 : (int)value.charAt(0);
	}
}
