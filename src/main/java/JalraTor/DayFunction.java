/*
 * Implements a formatter that returns the day of the month of a date string. formatSingle parses
 * the value, using the first argument as the input format when there is one, and returns the day
 * as text. evaluateDay forwards to it without a format.
 */
package JalraTor;

public class DayFunction extends AttributeFormatter2 implements SqlNameMapper {
  @Override
  public String describe() {
    return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils3.formatterName(this))
        .append("([inputformat])]' desc='Returns the day component, expressed as a value between 1 and 31, of the date represented by the attribute value.'>")
        .append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />")
        .append("<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/><output desc='The number representation of the day of the month.'/></rsb:info>")
        .toString();
  }
  

  @Override
  public String formatSingle(String value, String[] args) throws ConnectorException {
    try {
      String inputFormat = null;
      if (args != null && args.length > 0)
        inputFormat = args[0]; 
      return StringUtils3.stringOf(StringUtils3.parseDate(value, DateTimeValue.defaultOptions(), inputFormat).getDay());
    } catch (Exception exception) {
      throw new ConnectorException(StringUtils3.formatterName(this), StringUtils3.errorMessage(exception));
    } 
  }


  /**
   * Requires at least one parameter and reads only parameters[0]. The empty argument array leaves
   * inputFormat null.
   */
  public String evaluateDay(String[] parameters) throws ConnectorException { return formatSingle(parameters[0], new String[0]); }
}
