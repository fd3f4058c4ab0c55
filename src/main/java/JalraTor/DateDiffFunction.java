/*
 * Returns the difference between the attribute value, parsed as a date, and a comparison date, in
 * the unit named by the first parameter. All parameters are optional. The interval defaults to
 * Minute, the second parameter is the comparison date (now by default), and the third is the input
 * format used to parse both dates. Any failure is rethrown as a ConnectorException tagged with the
 * formatter's name.
 */
package JalraTor;

public class DateDiffFunction extends AttributeFormatter2 implements SqlNameMapper {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtils3.nameOf(this) + "([interval][, value][, inputformat])]' desc='Returns the difference (in units specified by the first parameter) between now and the date specified by the second parameter.'>"
            + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
            + "<input name='interval' desc='The optional interval you want the result in. Specify day, hour, minute, second, or millisecond.' default='Minute' values='Day,Hour,Minute,Second,Millisecond'/>" +
            "<input name='value' desc='The optional string representation of the date to compare with attribute value. Default is now.'/>" +
            "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
            "<output desc='The difference between the two dates.'/>" +
            "</rsb:info>";
  }

  @Override
  public String formatSingle(String value, String[] parameters) throws ConnectorException {
    try {
      String interval = "Minute";
      String format = null;
      DateTimeValue compareDate = DateTimeValue.now();
      if (parameters != null) {
        if (parameters.length > 0) {
          // An empty first parameter also falls back to Minute.
          interval = StringUtils3.defaultIfEmpty(parameters[0], "Minute");
        }
        // The format is read before the comparison date is parsed, so the third parameter also
        // controls how the second is parsed.
        if (parameters.length > 2) {
          format = parameters[2];
        }
        if (parameters.length > 1 && parameters[1] != null && parameters[1].length() > 0) {
          compareDate = DateTimeValue.parse(parameters[1], format);
        }
      }
      // Day through millisecond map to codes 0 through 4, and lowercasing makes "HOUR" match code
      // 1. An unrecognized name leaves -1, which is passed to difference unchanged.
      int units = -1;
      interval = interval.toLowerCase();
      if (interval.equals("day")) {
        units = 0;
      } else if (interval.equals("hour")) {
        units = 1;
      } else if (interval.equals("minute")) {
        units = 2;
      } else if (interval.equals("second")) {
        units = 3;
      } else if (interval.equals("millisecond")) {
        units = 4;
      }
      // The attribute value is parsed with the same format as the comparison date, and the result
      // is rendered back to a string.
      return StringUtils3.asString(StringUtils3.parseDate(value, DateTimeValue.now(), format).difference(compareDate, units));
    } catch (Exception ex) {
      throw new ConnectorException(StringUtils3.nameOf(this), StringUtils3.errorMessage(ex));
    }
  }
}
