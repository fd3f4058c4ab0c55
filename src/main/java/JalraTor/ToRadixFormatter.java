package JalraTor;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ToRadixFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | toradix(radix[, fromradix])]' desc='Converts the integer attribute value, read in fromradix (10 by default), to a string in the given radix (2 to 36).'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        int radix = BigDecimalConverter.parseBigDecimal(args[0], BigDecimal.TEN).intValue();
        int fromRadix = args.length > 1 ? BigDecimalConverter.parseBigDecimal(args[1], BigDecimal.TEN).intValue() : 10;
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX || fromRadix < Character.MIN_RADIX || fromRadix > Character.MAX_RADIX) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The radix must be from 2 to 36.");
        }
        try {
            return new BigInteger(value.trim(), fromRadix).toString(radix);
        } catch (NumberFormatException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The value [" + value + "] is not an integer.");
        }
    }
}
