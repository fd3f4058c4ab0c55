/*
 * Formats a numeric string as a US-locale percentage with a configurable number of decimal places,
 * the count defaulting to two.
 */
package JalraTor;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * <p>Formats a numeric value as a percentage.</p>
 */
public class PercentageFormatter extends AttributeFormatter2 implements SqlNameMapper {

    /**
     * Returns a short description to this function.
     * 
     * @return The description.
     */
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | percentage([integer_count])]' desc='Returns the numeric value formatted as a percentage.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='count' desc='The optional number that indicates how many places to the right of the decimal are displayed.'" + 
        	" default='2'/><output desc='The original value formated as a percentage.'/></rsb:info>";
    }    

	@Override
	public String formatSingle(String source, String[] args)
			throws ConnectorException {
		// Example: source 0.1234 with no args gives 12.34%, and source 0.5 with args of 1 gives
		// 50.0%. A count that does not parse falls back to 2, and an unparseable source is treated
		// as zero.
		int c = 2;
		if (args != null && args.length > 0) {
			c = StringUtils3.parseIntOrDefault(args[0], 2);
		}

		BigDecimal number = BigDecimalConverter.parseBigDecimal(source, BigDecimal.ZERO);

		NumberFormat percentFormat = NumberFormat.getPercentInstance(Locale.US);

		// A negative count leaves the percent format's own default fraction digits in place.
		if (c >= 0) {
			percentFormat.setMaximumFractionDigits(c);
			percentFormat.setMinimumFractionDigits(c);
		}

		return percentFormat.format(number);
	}
}
