/*
 * Formatter that parses each argument as a decimal, keeps the smallest, and returns it as
 * formatted text.
 */
package JalraTor;

import java.math.BigDecimal;

public class ArrayMinFunction implements SqlNameMapper {
	@Override
	public String describe() {
	    return "<rsb:info title='[rss:attr | arraymin()]' desc='Returns the minimum value of the attribute array elements.'><ns prefix=String         name=http://www.scripting.example/formatters/string /><output desc='A double value.'/></rsb:info>";
	}

	@Override
	public String format2(String[] exprs, String[] options) throws ConnectorException {
		// With an empty exprs array the loop never runs, so the result is the formatted zero.
		BigDecimal min = BigDecimal.ZERO;
		for (int i = 0; i < exprs.length; i++) {
			BigDecimal tmp = BigDecimalConverter.parseBigDecimal(exprs[i], BigDecimal.ZERO);
			// The first element seeds the minimum so the starting zero is not compared against it;
			// inputs 4 and 7 give 4, not 0.
			if (i == 0)
				min = tmp;
			else min = min.min(tmp);
		}
		return BigDecimalConverter.formatBigDecimal(min);
	}
}
