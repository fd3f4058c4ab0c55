/*
 * Implements a DATETIME2FROMPARTS formatter. describe returns an rsb:info description of the eight
 * integer inputs and the datetime output. format3 checks that exactly eight string arguments are
 * present and parses each one as an int, with a separate error for each part. It then formats the
 * date and time as "yyyy-MM-dd HH:mm:ss" through DateTimeValue and appends the fraction digits
 * adjusted to the requested precision.
 */
package JalraTor;

public class DateTime2FromPartsFunction extends NamespaceFormatter implements SqlNameMapper {
  public DateTime2FromPartsFunction() {
  }

  /**
   * The inputs are listed in the same order in which format3 reads params[0] to params[7].
   */
  public String describe() {
    return "<rsb:info title='DATETIME2FROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute, integer_seconds, integer_fractions, integer_precision)' " + "desc='Returns the datetime value for the specified year, month, and day.'>" + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" + "<input name='year' desc='The integer expression specifying the year.' req=true/>" + "<input name='month' desc='The integer expression specifying the month.' req=true/>" + "<input name='day' desc='The integer expression specifying the day.' req=true/>" + "<input name='hour' desc='The integer expression specifying the hour.' req=true/>" + "<input name='minute' desc='The integer expression specifying the minute.' req=true/>" + "<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>" + "<input name='fractions' desc='The integer expression specifying the fractions of the second.' req=true/>" + "<input name='precision' desc='The integer expression specifying the precision of the fraction.' req=true/>" + "<output desc='The datetime value for the specified date and time and with the specified precision.' xs:type='datetime'/>" + "</rsb:info>";
  }

  public String format3(String[] params) throws ConnectorException {
    // The count is checked before any parsing, so seven or nine arguments fail with this message
    // even if every value is numeric.
    if (params.length != 8)
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Eight parameters are required.", new Object[0]);

    int year;
    try
    {
      // Integer.parseInt rejects blanks, decimals such as "5.0", and values outside the int range.
      // Each part is parsed separately so the error names the part that failed.
      year = Integer.parseInt(params[0]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Year is not a valid value.", new Object[0]);
    }

    int month;
    try
    {
      month = Integer.parseInt(params[1]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Month is not a valid value.", new Object[0]);
    }

    int day;
    try
    {
      day = Integer.parseInt(params[2]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Day is not a valid value.", new Object[0]);
    }

    int hour;
    try
    {
      hour = Integer.parseInt(params[3]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Hour is not a valid value.", new Object[0]);
    }

    int minutes;
    try
    {
      minutes = Integer.parseInt(params[4]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Minutes is not a valid value.", new Object[0]);
    }

    int seconds;
    try
    {
      seconds = Integer.parseInt(params[5]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Seconds is not a valid value.", new Object[0]);
    }

    int fraction;
    try
    {
      fraction = Integer.parseInt(params[6]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Fraction is not valid.", new Object[0]);
    }

    int precision;
    try
    {
      precision = Integer.parseInt(params[7]);
    } catch (Exception ex) {
      throw ErrorFactory4.createException(StringUtils3.getClassName(this),
          "Precision parameter is not valid.", new Object[0]);
    }

    // No range checks are made here; the parsed values go straight to DateTimeValue.
    DateTimeValue dateTimeValue = new DateTimeValue(year, month, day, hour, minutes, seconds);
    String dtvString = dateTimeValue.format("yyyy-MM-dd HH:mm:ss");
    // The fraction becomes its decimal digits without leading zeros, so fraction 5 with precision
    // 3 becomes "500", not "005".
    String sfraction = "" + fraction;

    // Pad or truncate the fraction digits to the requested precision.
    if (precision > sfraction.length()) {
      // Example: fraction 5 ("5", length 1) with precision 3 appends two zeros, giving "500", and
      // the result ends in ".500".
      for (int i = precision - sfraction.length(); i > 0; i--)
        sfraction = sfraction + "0";
    }
    else if (precision <= 0) {
      // A precision of 0 or less drops the fraction entirely, and the check below then omits the
      // dot.
      sfraction = "";
    } else {
      // Example: fraction 123456 with precision 3 keeps the first three digits, "123"; precision 6
      // keeps all six.
      sfraction = sfraction.substring(0, precision);
    }
    if (sfraction.length() > 0) {
      dtvString = dtvString + "." + sfraction;
    }
    return dtvString;
  }
}
