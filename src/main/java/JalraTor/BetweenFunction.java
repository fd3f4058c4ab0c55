package JalraTor;

import java.math.BigDecimal;

public class BetweenFunction extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | isbetween(low, high[, ifbetween][, ifnotbetween])]' desc='Returns true (or ifbetween) if the numeric attribute value lies between low and high, both included, false (or ifnotbetween) otherwise.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<input name='low' desc='The lower bound.' required='true' />"
                + "<input name='high' desc='The upper bound.' required='true' />"
                + "<input name='ifbetween' desc='The optional value returned if the value is between the bounds.' default='true' />"
                + "<input name='ifnotbetween' desc='The optional value returned otherwise.' default='false' />"
                + "<output desc='The string true/false or ifbetween/ifnotbetween as described.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 2) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set at least two parameters.");
        }
        String ifBetween = args.length > 2 ? args[2] : "true";
        String ifNotBetween = args.length > 3 ? args[3] : "false";
        BigDecimal number = BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO);
        BigDecimal low = BigDecimalConverter.parseBigDecimal(args[0], BigDecimal.ZERO);
        BigDecimal high = BigDecimalConverter.parseBigDecimal(args[1], BigDecimal.ZERO);
        return number.compareTo(low) >= 0 && number.compareTo(high) <= 0 ? ifBetween : ifNotBetween;
    }
}
