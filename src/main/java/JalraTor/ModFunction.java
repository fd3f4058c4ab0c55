package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * MOD(x, y): the remainder of x divided by y, with the sign of x; ModFormula gives it back in the
 * type of x. A divisor of zero is refused, as the modulus operator refuses it.
 */
public class ModFunction extends BaseFunction {
	public ModFunction() {
		super("MOD", -99, 2, 2);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]) || isNullValue(args[1]))
			return null;
		return sharedUtils.getValueAsDecimal(args[0], null).remainder(sharedUtils.getValueAsDecimal(args[1], null));
	}
}
