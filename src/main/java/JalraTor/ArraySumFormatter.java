/*
 * Adds up every element of an array attribute as a BigDecimal and returns the total as text.
 */
package JalraTor;

import java.math.BigDecimal;

public class ArraySumFormatter implements SqlNameMapper {
    public ArraySumFormatter() {
    }

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | arraysum()]' desc='Returns the sum of the attribute array elements.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><output desc='A double value.'/></rsb:info>";
    }

    @Override
    public String format2(String[] arrayValue, String[] parameters) throws ConnectorException {
        BigDecimal sum = BigDecimal.ZERO;

        for (String element : arrayValue) {
            // Each element is parsed with BigDecimal.ZERO passed as the fallback, and an empty
            // array yields the formatted zero.
            sum = sum.add(BigDecimalConverter.parseBigDecimal(element, BigDecimal.ZERO));
        }

        return BigDecimalConverter.formatBigDecimal(sum);
    }
}
