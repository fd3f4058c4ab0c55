package JalraTor;

import java.math.BigDecimal;

public class IsLessFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | isless(value[, ifless][, ifnotless])]' desc='Returns true (or ifless) if the numeric attribute value is less than the parameter value, false (or ifnotless) otherwise.'>"
                + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        String ifLess = args.length > 1 ? args[1] : "true";
        String ifNotLess = args.length > 2 ? args[2] : "false";
        return BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO)
                .compareTo(BigDecimalConverter.parseBigDecimal(args[0], BigDecimal.ZERO)) < 0 ? ifLess : ifNotLess;
    }
}
