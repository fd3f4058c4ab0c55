/*
 * Rounds a numeric attribute value up to the nearest integer and returns it as text, along with a
 * describe markup string that documents the formatter for its users.
 */
package JalraTor;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CeilingFunction2 extends AttributeFormatter2 implements SqlNameMapper {
    @Override
    public String describe() {
        return new StringBuilder()
            .append("<rsb:info title='[rss:attr | ")
            .append(StringUtils3.formatterName(this))
            .append("()]' desc='Returns the smallest integer greater than or equal to a numeric attribute value.'>")
            .append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />")
            .append("<output desc='The smallest integer greater than or equal to the specified attribute value.'/></rsb:info>")
            .toString();
    }

    @Override
    public String formatSingle(String val, String attributes[]) throws ConnectorException {
        BigDecimal num = BigDecimalConverter.parseBigDecimal(val, BigDecimal.ZERO);
        // Scale 0 with CEILING rounds toward positive infinity, so 2.1 becomes 3 and -2.1 becomes
        // -2, while an already integral value such as 5 is left unchanged.
        num = num.setScale(0, RoundingMode.CEILING);
        return BigDecimalConverter.formatBigDecimal(num);
    }
}
