package JalraTor;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathRoundFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | mathround([places])]' desc='Rounds the numeric attribute value half up to the given number of decimal places, 0 by default.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        int places = 0;
        if (args != null && args.length > 0) {
            places = BigDecimalConverter.parseBigDecimal(args[0], BigDecimal.ZERO).intValue();
        }
        BigDecimal number = BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO);
        return BigDecimalConverter.formatBigDecimal(number.setScale(places, RoundingMode.HALF_UP));
    }
}
