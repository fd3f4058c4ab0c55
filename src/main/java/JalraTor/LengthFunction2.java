/*
 * Implements LEN for exactly one argument: a null argument gives null, and otherwise it returns
 * the length of the argument's string form, with 0 for a null or empty string.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class LengthFunction2 extends BaseFunction {
	
	public LengthFunction2() {
		super("LEN", 4, 1, 1);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;
		String str = sharedUtils.getValueAsString(args[0], null);
		return Integer.valueOf(StringUtils3.isNullOrEmpty(str) ? 0 : str.length());
	}
}
