package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * ABS(x): a negative number negated as NEGATE negates it, in its own type, and any other number as
 * it stands; AbsFormula gives it back in its argument's type.
 */
public class AbsFunction3 extends BaseFunction {
	private static final NegateFunction NEGATE = new NegateFunction();

	public AbsFunction3() {
		super("ABS", -99, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		Object negated = NEGATE.evaluate(context, args);
		if (negated == null)
			return null;
		return sharedUtils.getValueAsDouble(negated, 0) > 0 ? negated : args[0];
	}
}
