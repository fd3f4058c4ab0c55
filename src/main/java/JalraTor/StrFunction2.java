/*
 * Implements STR(number [, length [, decimals]]), formatting a number as right-sized text with
 * default length 10 and no decimals.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StrFunction2 extends BaseFunction
{
    public StrFunction2() { super("STR", 12, 1, 3); }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
    {
        checkArgCount(args);
        double d = 0;
        try
        {
            d = sharedUtils.getValueAsDouble(args[0], (double) 0);
        }
        catch (Exception e1)
        {
            // Any value getValueAsDouble cannot convert gives this error.
            throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("You must provide a number to convert."), new Object[0]);
        }
        int rounding = -1;
        int length = 10;
        if (args.length > 1)
        {
            length = sharedUtils.getValueAsInt(args[1], 0);
            if (length < 0)
            {
                throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("You must specify a positive number for the length."), new Object[0]);
            }
            if (length == 0)
            {
                // A zero length yields null rather than an empty string.
                return null;
            }
        }
        if (args.length > 2)
        {
            rounding = sharedUtils.getValueAsInt(args[2], 0);
            if (rounding < 0)
            {
                throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("You must provide a positive number for the decimal parameter."), new Object[0]);
            }
            if (rounding > 16)
            {
                // Decimals above 16 are clamped.
                rounding = 16;
            }
        }
        String prefix = "";
        if (d < 0)
        {
            prefix = "-";
            d = Math.abs(d);
            // The minus sign takes one character of the length.
            length--;
        }
        if (rounding > 0)
            d = roundToScale(rounding, d);
        // Without decimals nothing is rounded, so STR(2.7) gives "2".
        long leftSide = truncateToLong(Math.floor(d));
        String result = "";
        if (longToString(leftSide).length() > length)
        {
            // The integer part does not fit, so the result is length asterisks; STR(12345, 3)
            // gives "***", and a negative value gets one fewer and no sign.
            while (length-- > 0)
            {
                result += "*";
            }
            return result;
        }
        else
        {
            String base = longToString(leftSide);
            int remainingLen = length - base.length();
            if (rounding <= 0) 
            {
                return prefix + base;
            }
            // One character or less left cannot hold the point plus a digit.
            if (remainingLen <= 1) 
            {
                return prefix + base;
            }
            remainingLen--;
            String frontPart = base + ".";
            double roundedValue = roundToScale(rounding, d % 1);
            int len = Math.min(remainingLen, rounding);
            // Adding 1 keeps leading zeros: a fraction of 0.05 with 2 decimals gives 105, and
            // substring(1) yields "05"; STR(3.14159, 6, 2) ends as "3.14".
            double valToConvert2 = (roundedValue + 1) * Math.pow(10, rounding);
            String endVal = longToString(Math.round(valToConvert2)).substring(1, len + 1);
            return prefix + frontPart + endVal;
        }
    }
	
	private static long truncateToLong(double d) {
		Double value = new Double(d);
		// Values beyond the long range clamp to its bounds.
		return value.longValue();
	}
	
    private static String longToString(long l) {
		return "" + l;
	}

	private static double roundToScale(int rounding, double d) {
		// The exact binary value of d is rounded half up, so 2.675 becomes 2.67 because its stored
		// value is slightly below 2.675.
		return new BigDecimal(d).setScale(rounding, RoundingMode.HALF_UP).doubleValue();
	}
}
