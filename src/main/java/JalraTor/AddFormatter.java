package JalraTor;

import java.math.BigDecimal;

public class AddFormatter extends AttributeFormatter2 implements SqlNameMapper {


    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | "
            + StringUtils3.nameOf(this)
            + "([value])]' desc='Returns the sum of the numeric attribute value "
            + "and the value specified by the parameter.'>"
            + "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
            + "<input name='value' desc='The optional numeric value to add to "
            + "the specified attribute value. Default is 1.' default='1'/>"
            + "<output desc='Result of adding the specified parameter value to the attribute value.'/>"
            + "</rsb:info>";
    } // describe


    // Here value is the attribute value
    // .. and args[0] is the numeric value to add for the result.
    // E.g. [rss:attr | Add(1)] increments the attribute value.
    @Override
    public String formatSingle(String stringValue, String[] args) 
        throws ConnectorException {
        
        // A value that cannot be parsed counts as 0; an argument that cannot be parsed keeps the
        // default of 1, e.g. "abc" with Add(2) gives 2.
        BigDecimal value = BigDecimalConverter.parseBigDecimal(stringValue, BigDecimal.ZERO);
        BigDecimal add = BigDecimal.ONE;
        if (args != null && args.length > 0) {
            add = BigDecimalConverter.parseBigDecimal(args[0], add);
        }
        // result = value + add
        return BigDecimalConverter.formatBigDecimal(value.add(add));
    } // formatSingle

} //AddFormatter
