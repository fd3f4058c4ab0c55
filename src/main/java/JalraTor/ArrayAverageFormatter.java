package JalraTor;

import java.math.BigDecimal;
import java.math.MathContext;

public class ArrayAverageFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | arrayaverage()]' desc='Returns the average of the attribute array elements.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='A double value.'/></rsb:info>";
    }

    @Override
    public String format2(String[] values, String[] parameters) throws ConnectorException {
        if (values == null || values.length == 0) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Attribute value is required.");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (String value : values) {
            sum = sum.add(BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO));
        }
        return BigDecimalConverter.formatBigDecimal(sum.divide(BigDecimal.valueOf(values.length), MathContext.DECIMAL64));
    }
}
