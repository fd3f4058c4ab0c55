package JalraTor;

import java.math.BigDecimal;

public class MathPowFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | mathpow(exponent)]' desc='Returns the numeric attribute value raised to the power of the parameter value.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        double base = BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO).doubleValue();
        double exponent = BigDecimalConverter.parseBigDecimal(args[0], BigDecimal.ONE).doubleValue();
        double result = Math.pow(base, exponent);
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The result is not a finite number.");
        }
        return BigDecimalConverter.formatBigDecimal(BigDecimal.valueOf(result));
    }
}
