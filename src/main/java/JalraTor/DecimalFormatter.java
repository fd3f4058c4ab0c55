package JalraTor;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | decimal([places])]' desc='Rounds the numeric attribute value half up to the given number of decimal places, 2 by default, and keeps trailing zeros.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        int places = 2;
        if (args != null && args.length > 0 && args[0] != null && !args[0].trim().isEmpty()) {
            places = BigDecimalConverter.parseBigDecimal(args[0], BigDecimal.valueOf(2)).intValue();
        }
        return BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }
}
