/*
 * Implements the one-argument YEAR function: null stays null, and any other value is converted to
 * a date-time whose year is returned.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class YearFunction extends BaseFunction {

	public YearFunction() {
		super("YEAR", Types.INTEGER, 1, 1 );
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);

		if (isNullValue(args[0]))
			return null;

		return sharedUtils.getValueAsRSBDateTime(args[0], new DateTimeValue()).getYear();
	}

}
