package JalraTor;

import java.math.BigDecimal;

public class MultiplyFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | multiply([value])]' desc='Returns the numeric attribute value multiplied by the parameter value, 2 by default.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        BigDecimal factor = BigDecimal.valueOf(2);
        if (args != null && args.length > 0) {
            factor = BigDecimalConverter.parseBigDecimal(args[0], factor);
        }
        return BigDecimalConverter.formatBigDecimal(BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO).multiply(factor));
    }
}
