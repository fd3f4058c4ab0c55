/*
 * Formatter that returns the largest of its parameters as a decimal string.
 */
package JalraTor;

import java.math.BigDecimal;

public class RssbusArrayMaxFunction implements SqlNameMapper
{

	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | arraymax()]' desc='Returns the maximum value of the attribute array elements.'>"
		+ "<ns prefix=String         name=http://www.formatters.example/formatters/string />"
		+ "<output desc='A double value.'/>"
		+ "</rsb:info>";
	}

	@Override
	public String format2(String[] splittedParams, String[] sessionid) throws ConnectorException
	{
		BigDecimal result = BigDecimal.ZERO;
		for(int i=0; i<splittedParams.length; i++) {
			// Entries that can't be parsed count as zero, so [-3, x] gives 0; an empty array
			// returns the formatted zero.
			BigDecimal d = BigDecimalConverter.parseBigDecimal(splittedParams[i],BigDecimal.ZERO);
			
			// The first value seeds result, so all-negative input such as [-5, -2] yields -2
			// rather than 0.
			if(i == 0)
				result = d;
			else
				result = result.max(d);
		}
		return BigDecimalConverter.formatBigDecimal(result);
	}

}
