/*
 * Formatter that compares an attribute value numerically with its first parameter. It returns
 * 'true' or 'false', or the caller's optional second and third parameters in their place.
 */
package JalraTor;

import java.math.BigDecimal;

public class IsEqualFormatter extends AttributeFormatter2 implements SqlNameMapper
{
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | isequal(value[, ifequal][, ifnotequal])]' desc='Returns true (or ifequal) if the attribute value is equal to the parameter value, false (or ifnotequal) otherwise.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='value' desc='The numeric value to compare with the attribute value.' required='true' /><input name='ifequal'    desc='The optional value returned if the attribute value is equal to the parameter value.' default='true'  /><input name='ifnotequal' desc='The optional value returned if the attribute value is not equal to the parameter value.' default='false' /><output desc='The string true/false or ifequal/ifnotequal as described.'/></rsb:info>";
    }
    
    @Override
    public String formatSingle(final String value, final String[] params) throws ConnectorException {
        if (params.length < 1) {
            throw new ConnectorException(StringUtils3.getClassName(this), "You must set one parameter.");
        }
        final String ifequal = (params == null || params.length <= 1) ? "true" : params[1];
        String ifnotequal;
        if (params == null || params.length <= 2) {
            ifnotequal = "false";
        }
        else {
            ifnotequal = params[2];
        }
        // Both sides are parsed with BigDecimal.ZERO as the fallback and compared with compareTo,
        // which ignores scale. Value '2.50' against params ['2.5'] returns 'true', and value '3'
        // against ['2.5', 'yes', 'no'] returns 'no'.
        return (BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO).compareTo(BigDecimalConverter.parseBigDecimal(params[0], BigDecimal.ZERO)) == 0) ? ifequal : ifnotequal;
    }
}
