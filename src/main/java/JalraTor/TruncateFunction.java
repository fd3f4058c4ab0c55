/*
 * Implements TRUNC with one or two arguments, cutting a number to a given count of decimal places
 * toward zero.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

// trunc(-12.3, 0)  = -12
// trunc(-12.7, 0) = -12
public class TruncateFunction extends BaseFunction 
{ 
	
	public TruncateFunction()
	{
		super("TRUNC", Types.DECIMAL, 1, 2);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object[] args)
			throws Exception
	{
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;
		
		// The digit count defaults to 0 when only one argument is given; a negative count cuts to
		// the left of the decimal point.
		int numToTrunc = 0;
		if(args.length>1)
			numToTrunc = sharedUtils.getValueAsInt(args[1], 0);
		BigDecimal num = null;
		// Double and Float go through their decimal string forms, so 1.1 stays 1.1 instead of
		// becoming its exact binary value; any type not listed throws.
		if (args[0] instanceof BigDecimal)
			num = (BigDecimal) args[0];
		else if (args[0] instanceof String)
			num = new BigDecimal( (String) args[0]);
		else if (args[0] instanceof Double)
			num = BigDecimal.valueOf(((Double) args[0]).doubleValue());
		else if (args[0] instanceof Float)
			num = new BigDecimal(Float.toString(((Float) args[0]).floatValue()));
		else if (args[0] instanceof Long)
			num = new BigDecimal(((Long) args[0]).longValue());
		else if (args[0] instanceof Integer)
			num = new BigDecimal(((Integer) args[0]).intValue());
		else if (args[0] instanceof Short)
			num = new BigDecimal(((Short) args[0]).shortValue());
		else
			throw ErrorFactory4.createException("Function", ErrorFactory4
					.localize("The parameter is not a numeric."), new Object[0]);
		
		// RoundingMode.DOWN drops digits toward zero: 12.345 with 2 gives 12.34, -12.7 with 0
		// gives -12, and 127 with -1 gives 1.2E+2.
		return num.setScale(numToTrunc, RoundingMode.DOWN);
		
	}

}
