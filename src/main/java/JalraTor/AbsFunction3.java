package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * ABS(x): the absolute value of a number; AbsFormula gives it back in its argument's type.
 */
public class AbsFunction3 extends BaseFunction {
	public AbsFunction3() {
		super("ABS", -99, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;
		return sharedUtils.getValueAsDecimal(args[0], null).abs();
	}
}
