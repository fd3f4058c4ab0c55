/*
 * Formatter that parses an attribute value as a decimal, raises it to an integer power and returns
 * the formatted result, with describe giving its usage tag.
 */
package JalraTor;

import java.math.BigDecimal;

public class PowerFunction extends AttributeFormatter2 implements SqlNameMapper {
	@Override
	public String describe() {
		return new StringBuilder().append("<rsb:info title='[rss:attr | ")
				.append(StringUtils3.getName(this))
				.append("([value])]' desc='Returns the numeric attribute value raised to the power specified by the parameter value.'>")
				.append("<ns prefix=Math             name=http://www.formatlib.example/formatters/math />")
				.append("<input name='value' desc='The optional power to raise the attribute value to. Default is 2.' default='2' /><output desc='Result of raising the attribute value to the specified power.'/></rsb:info>").toString();
	}
	
	@Override
	public String formatSingle(String s, String[] args) throws ConnectorException {
		// The exponent stays 2 when args is null or empty, and toInt is given 2 as its fallback.
		int power = 2;
		
		if (null != args && args.length > 0)
			power = StringUtils3.toInt(args[0], 2);
		
		// An unparsable value is read as zero, so "3" gives 9 and "abc" gives 0 for power 2;
		// BigDecimal.pow throws ArithmeticException on a negative power.
		return BigDecimalConverter.formatBigDecimal(BigDecimalConverter.parseBigDecimal(s, BigDecimal.ZERO).pow(power));
	}
}
