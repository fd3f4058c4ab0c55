/*
 * Implements the SQL function ENDSWITH, which takes exactly two arguments and returns 1 when the
 * first ends with the second, ignoring case, and 0 otherwise.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class EndsWithFunction extends BaseFunction {

	public EndsWithFunction() {
		super("ENDSWITH", Types.INTEGER, 2, 2);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);
		
		// A null in either argument yields 0, not SQL NULL.
		if (isNullValue(args[0]) || isNullValue(args[1]))
			return 0;
		
		String str = sharedUtils.getValueAsString(args[0], "");
		String endstr = sharedUtils.getValueAsString(args[1], "");

		// The upper-cased retry catches characters whose lower-case forms alone fail to match.
		boolean ret = str.toLowerCase().endsWith(endstr.toLowerCase());
		if (!ret)
			ret = str.toUpperCase().endsWith(endstr.toUpperCase());
		return ret ? 1 : 0;
	}
}
