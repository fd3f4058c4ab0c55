package JalraTor;

import java.math.BigDecimal;

public class SubtractFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | subtract([value])]' desc='Returns the numeric attribute value less the parameter value, 1 by default.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        BigDecimal subtrahend = BigDecimal.ONE;
        if (args != null && args.length > 0) {
            subtrahend = BigDecimalConverter.parseBigDecimal(args[0], subtrahend);
        }
        return BigDecimalConverter.formatBigDecimal(BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO).subtract(subtrahend));
    }
}
