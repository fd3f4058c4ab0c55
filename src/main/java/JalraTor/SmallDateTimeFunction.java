/*
 * Formatter for SMALLDATETIMEFROMPARTS: it takes exactly five text parameters, parses each one as
 * a decimal integer in turn, builds a DateTimeValue with seconds fixed at zero, and returns it
 * formatted as yyyy-MM-dd HH:mm:ss.
 */
package JalraTor;

public class SmallDateTimeFunction extends NamespaceFormatter implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='SMALLDATETIMEFROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute)' desc='Returns the datetime value for the specified date and time.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><input name='year' desc='The integer expression specifying the year.' req='true'/><input name='month' desc='The integer expression specifying the month.' req='true'/><input name='day' desc='The integer expression specifying the day.' req='true'/><input name='hour' desc='The integer expression specifying the hour.' req='true'/><input name='minute' desc='The integer expression specifying the minute.' req='true'/><output desc='The datetime value for the specified date and time.' xs:type='datetime'/></rsb:info>";
  }


  @Override
  public String format3(String[] parameter) throws ConnectorException {
    // Any other count, zero included, is refused before any parsing.
    if (parameter.length != 5) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set five parameters.", new Object[0]);
    }

    int year, month, day, hour, minute;

    // Each part is parsed on its own, so the error names the first part that fails;
    // Integer.parseInt refuses text such as 12.5, a blank, or text with surrounding spaces.
    try {
      year = Integer.parseInt(parameter[0]);
    } catch (Exception ex) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "Year is not a valid value.", new Object[0]);
    }

    try {
      month = Integer.parseInt(parameter[1]);
    } catch (Exception ex) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "Month is not a valid value.", new Object[0]);
    }

    try {
      day = Integer.parseInt(parameter[2]);
    } catch (Exception ex) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "Day is not a valid value.", new Object[0]);
    }

    try {
      hour = Integer.parseInt(parameter[3]);
    } catch (Exception ex) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "Hour is not a valid value.", new Object[0]);
    }

    try {
      minute = Integer.parseInt(parameter[4]);
    } catch (Exception ex) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "Minutes is not a valid value.", new Object[0]);
    }

    // No range check is made here; out-of-range parts are passed to DateTimeValue as given.
    DateTimeValue obj = new DateTimeValue(year, month, day, hour, minute, 0);

    // Seconds always print as 00, since zero was passed above.
    return obj.format("yyyy-MM-dd HH:mm:ss");
  }

}
