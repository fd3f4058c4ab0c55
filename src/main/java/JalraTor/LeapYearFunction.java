/*
 * Formats an attribute value holding a four-digit year by returning one of two caller-chosen
 * strings, depending on whether DateTimeValue judges the year to be a leap year.
 */
package JalraTor;

/**
 * A formatter that tells whether a year is a leap year.
 *
 */
public class LeapYearFunction extends AttributeFormatter2 implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtils3.nameOf(this) +
        "([ifleap][, ifnotleap])]' " +
        "desc='Returns true (or ifleap) if the 4-digit year represented by the attribute value is a leap year, false (or ifnotleap) otherwise.'>" +
        "<ns prefix='Date'           name=http://www.formatters.example/formatters/date />" +
        "<input name='ifleap'    desc='The optional value returned if the attribute value is a leap year.' default='true'  /><input name='ifnotleap' desc='The optional value returned if the attribute value is not a leap year.' default='false' /><output desc='True (or ifleap) if the year is leap. False (or ifnotleap) otherwise.' /></rsb:info>";
  }

  @Override
  public String formatSingle(String value, String[] params) throws ConnectorException {
    String ifleap = "true";
    String ifnotleap = "false";

    // params[0] replaces "true" and params[1] replaces "false"; for example, params {"yes"} yields
    // "yes" for a leap year and "false" otherwise.
    if (null != params && params.length > 0) {
      ifleap = params[0];
    }

    if (null != params && params.length > 1) {
      ifnotleap = params[1];
    }

    // A null or empty value returns the non-leap result without any parsing.
    if (StringUtils3.isNullOrEmpty(value)) {
      return ifnotleap;
    }

    int year = StringUtils3.toInt(value, 1);

    if (DateTimeValue.isLeapYear(year)) {
      return ifleap;
    }

    return ifnotleap;
  }
}
