/*
 * Evaluates LOG by change of base, ln(value)/ln(base), using base e when there is no second
 * argument and returning null for a null first argument.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class LogFunction2 extends BaseFunction
{
	public LogFunction2()
	{
		super("LOG", 8, 1, 2);
	}

	public Object evaluate(FunctionEvaluationContext context, Object[] args)
			throws Exception
	{
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;

		double value = sharedUtils.getValueAsDouble(args[0], 1.0D);
		double base = 2.718281828459045D;
		if (args.length > 1)
			base = sharedUtils.getValueAsDouble(args[1], 2.718281828459045D);

		// For example, LOG(8, 2) gives 2.079/0.693 = 3.
		return toFiniteValue(Math.log(value) / Math.log(base));
	}
}
