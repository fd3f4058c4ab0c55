package JalraTor;

/**
 * Formatter that returns the year component of a datetime string.
 */
public class ToYearFunction extends AttributeFormatter2 implements SqlNameMapper {

  /**
   * Describe the function.
   *
   * @return The metadata.
   */
  @Override
  public String describe() {
    // The title is built from this formatter's registered name rather than a fixed string.
    return "<rsb:info title='[rss:attr | " + StringUtils3.nameOf(this) + "([inputformat])]' desc='Returns the year component of the date represented by the attribute value.'>"
        + "<ns prefix='Date'           name=http://www.rssbus.com/formatters/date />"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The year.'/>"
        + "</rsb:info>";
  }

  /**
   * Return the year of the datetime.
   *
   * @param input The input value.
   * @param args  The formatting arguments.
   * @return The formatted value.
   * @throws ConnectorException
   */
  @Override
  public String formatSingle(String input, String[] args) throws ConnectorException {
    try {
      String inputFormat = null;
      if (args != null && args.length > 0) {
        inputFormat = args[0];
      }
      // Parses the input with the default format unless an explicit format is given, then formats
      // only the year part.
      return StringUtils3.intToString(StringUtils3.parseDate(
          input,
          DateTimeValue.defaultFormat(),
          inputFormat).getYear());
    } catch (Exception ex) {
      // Parse failures and all other errors are wrapped in a ConnectorException that names this
      // formatter.
      throw new ConnectorException(StringUtils3.nameOf(this), StringUtils3.messageOf(ex));
    }
  }

}
