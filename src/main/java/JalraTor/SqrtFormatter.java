package JalraTor;

import java.math.BigDecimal;
import java.math.MathContext;

public class SqrtFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | sqrt()]' desc='Returns the square root of the numeric attribute value.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        BigDecimal number = BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO);
        if (number.signum() < 0) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The square root of a negative number is not defined.");
        }
        return BigDecimalConverter.formatBigDecimal(number.sqrt(MathContext.DECIMAL64));
    }
}
