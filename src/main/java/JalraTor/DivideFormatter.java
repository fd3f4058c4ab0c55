/*
 * Formatter that divides a numeric attribute value by a parameter, or by two when none is given,
 * and describes itself with info markup.
 */
package JalraTor;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DivideFormatter extends AttributeFormatter2 implements SqlNameMapper {
  @Override
  public String describe() {
    StringBuilder metaInfo = new StringBuilder();
    metaInfo.append("<rsb:info title='[rss:attr | ")
        .append(StringUtils3.formatterName(this))
        .append("([value])]' desc='Returns the result of dividing the numeric attribute value by the specified value of the parameter.'>")
        .append("<ns prefix=Math             name=http://www.formatters.example/formatters/math />")
        .append("<input name='value' desc='The optional numeric value to divide the numeric attribute value by. Default is 2.' default='2'/>")
        .append("<output desc='The results of dividing the numeric attribute value with the specified parameter value.'/>")
        .append("</rsb:info>");
    return metaInfo.toString();
  }
  @Override
  public String formatSingle(String value, String[] parameters) throws ConnectorException {
    // The value is parsed with zero as its fallback, and the divisor below with 2 as its fallback.
    BigDecimal left = BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO);
    BigDecimal right = BigDecimal.valueOf(2);
    if ((parameters != null) && (parameters.length > 0)) {
      right = BigDecimalConverter.parseBigDecimal(parameters[0], right);
    }
    // The scale is fixed at ten places with HALF_UP, so 1 divided by 3 gives 0.3333333333. A
    // divisor of zero makes divide throw ArithmeticException.
    BigDecimal result = left.divide(right, 10, RoundingMode.HALF_UP);
    return BigDecimalConverter.formatBigDecimal(result);
  }
}
