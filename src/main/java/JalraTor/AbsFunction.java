/*
 * Formatter that turns a numeric attribute value into its absolute value. describe() returns a
 * fixed info markup string with the function's name in its title. formatSingle() parses the text
 * to BigDecimal, applies abs() and formats the result back to text.
 */
package JalraTor;

import java.math.BigDecimal;

public class AbsFunction extends AttributeFormatter2 implements SqlNameMapper {

  @Override
  public String describe() {
    StringBuilder sb = new StringBuilder();

    sb.append("<rsb:info ");
    sb.append("title='[rss:attr | " + StringUtils3.functionName(this) + "()]' ");
    sb.append("desc='Returns the absolute value of the numeric attribute value.'>");
    sb.append("<ns prefix=Math             ");
    sb.append("name=http://www.vendor.example/formatters/math />");
    sb.append("<output desc='The absolute value of the specified attribute value.'/>");
    sb.append("</rsb:info>");

    return sb.toString();
  }

  @Override
  public String formatSingle(String strValue, String[] args) throws ConnectorException{    

    // Convert strValue to a BigDecimal
    BigDecimal big = BigDecimalConverter.parseBigDecimal(strValue, BigDecimal.ZERO);

    // args is not read, so the result depends only on strValue.
    return BigDecimalConverter.formatBigDecimal(big.abs());

  }

}
