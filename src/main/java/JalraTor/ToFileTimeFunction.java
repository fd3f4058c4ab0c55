package JalraTor;

/**
 * Formatter that converts a datetime string to a file time value.
 */
public class ToFileTimeFunction extends AttributeFormatter2 implements SqlNameMapper {

  /**
   * Describe the function.
   *
   * @return The metadata.
   */
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | tofiletime([inputformat])]' desc='Converts a valid datetime to a valid file time value.'>"
        + "<ns prefix='Date'           name=http://www.rssbus.com/formatters/date />"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The datetime string converted to a valid file-time string.'/>"
        + "</rsb:info>";
  }

  /**
   * Convert the datetime to a file time string.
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
      // The input format is optional; when no argument is given it stays null.
      if (args != null && args.length > 0) {
        inputFormat = args[0];
      }
      // The date is parsed with the default datetime format and then written out in the "file"
      // format.
      return StringUtils3.parseDate(input,
                                   DateTimeValue.defaultFormat(),
                                   inputFormat).format("file");
    } catch (Exception ex) {
      // Every failure, including parse errors, is wrapped in a ConnectorException that names this
      // formatter.
      throw new ConnectorException(StringUtils3.nameOf(this), StringUtils3.messageOf(ex));
    }
  }
}
