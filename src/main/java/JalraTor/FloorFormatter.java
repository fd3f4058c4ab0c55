package JalraTor;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FloorFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | floor()]' desc='Returns the largest integer less than or equal to the numeric attribute value.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        return BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO).setScale(0, RoundingMode.FLOOR).toPlainString();
    }
}
