package JalraTor;

import java.math.BigDecimal;

public class ModulusFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | modulus(value)]' desc='Returns the remainder of the numeric attribute value divided by the parameter value.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The result as a number.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        BigDecimal divisor = BigDecimalConverter.parseBigDecimal(args[0], BigDecimal.ZERO);
        if (divisor.signum() == 0) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Division by zero.");
        }
        return BigDecimalConverter.formatBigDecimal(BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO).remainder(divisor));
    }
}
