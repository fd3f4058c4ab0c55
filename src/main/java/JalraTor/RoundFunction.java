/*
 * Implements ROUND(value[, digits[, mode]]): mode 0 rounds half away from zero to the given
 * digits, and any other mode truncates toward zero.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class RoundFunction extends BaseFunction
{
	public RoundFunction()
	{
		super("ROUND", 8, 1, 3);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
	{
		checkArgCount(args);
		if (this.isNullValue(args[0]))
			return null;
		String str = RoundFunction.sharedUtils.getValueAsString(args[0], null);
		int precision = 0;
		// Counts digits after the decimal point in the string form to get the input's own
		// precision; e.g. "2.675" gives 3.
		int dotIndex = str.indexOf(46);
		if (dotIndex > -1)
			precision = str.substring(dotIndex + 1).length();
		double number = RoundFunction.sharedUtils.getValueAsDouble(args[0], 0);
		int digits = 0;
		if (args.length > 1)
			digits = RoundFunction.sharedUtils.getValueAsInt(args[1], 0);
		int value = 0;
		if (args.length > 2)
			value = RoundFunction.sharedUtils.getValueAsInt(args[2], 0);
		// First round to the number of decimals the input itself shows
		number = roundToPrecision(precision, number);
		// E.g. ROUND(2.675, 2): the first pass at precision 3 keeps about 2.675, then rounding to
		// 2 digits gives 2.68 when the scaled value lands at 267.5 or above.
		return (value == 0) ? roundToPrecision(digits, number) : truncateToPrecision(digits, number);
	}

	/**
	 * Negative precision rounds to tens, hundreds and so on; e.g. -2 on 149 scales to 1.49, rounds
	 * to 1 and gives 100, while 60 scales to 0.6, which falls in [0.5, 1) and throws instead of
	 * rounding.
	 */
	private double roundToPrecision(int precision, double value) throws Exception
	{
		double scale = 0.0;
		if (precision == 0)
			return roundHalfUp(value);
		if (precision > 0)
		{
			scale = Math.pow(10.0, (double)precision);
			return roundHalfUp(value * scale) / scale;
		}
		scale = Math.pow(10.0, (double)precision);
		double x1 = value * scale;
		if (x1 < 1.0 && x1 >= 0.5)
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Precision parameter is not valid."), new Object[0]);
		return roundHalfUp(x1) / scale;
	}

	private double roundHalfUp(double x)
	{
		// Half away from zero: -2.5 gives -3 and 2.4 gives 2.
		int dval = (x < 0.0) ? -1 : 1;
		return ((double)dval) * (Math.floor(Math.abs(x) + 0.5));
	}

	/**
	 * Truncates toward zero; e.g. precision 1 on -3.79 gives -3.7, and precision -1 on 157 gives
	 * 150.
	 */
	private double truncateToPrecision(int precision, double value)
	{
		int dval = (value < 0.0) ? -1 : 1;
		double absValue = Math.abs(value);
		if (precision == 0)
			return ((double)dval) * (Math.floor(absValue));
		if (precision > 0)
		{
			double x1 = Math.pow(10.0, (double)precision);
			return (((double)dval) * (Math.floor(absValue * x1))) / x1;
		}
		double x = Math.pow(10.0, (double)Math.abs(precision));
		return (((double)dval) * (Math.floor(absValue / x))) * x;
	}
}
