/*
 * Implements REVERSE with exactly one argument: null gives null, and any other value is read as a
 * string with its characters reversed, so abc gives cba.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class ReverseFunction2 extends BaseFunction {
	public ReverseFunction2() {
		super("REVERSE", 12, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args)
			throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;
		String text = sharedUtils.getValueAsString(args[0], null);
		return new StringBuffer(text).reverse().toString();
	}
}
