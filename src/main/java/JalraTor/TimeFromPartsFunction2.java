/*
 * Implements the TIMEFROMPARTS SQL function, building a time value from hour, minute, second,
 * fraction and precision arguments. Each argument is converted to int in its own try block so a
 * failure names the bad part; ranges are checked next, then the fraction is fitted to precision
 * digits and stored in a DateTimeValue whose year, month and day are fixed at 1970, 1 and 1.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class TimeFromPartsFunction2 extends BaseFunction {

  public TimeFromPartsFunction2()
  {
    super("TIMEFROMPARTS", Types.TIME, 5, 5);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext ctx, Object[] callParams)
    throws Exception
  {
    // check the number of arguments
    checkArgCount(callParams);

    int hour, minute, second, fraction, precision;
    try {
      // Any exception from the conversion is replaced by an error naming the hour, dropping the
      // original cause; the four conversions below follow the same pattern.
      hour = sharedUtils.getValueAsInt(callParams[0], 0);
    } catch (Exception ex) {
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Hour is not a valid value."), new Object[0]);
    }

    try {
      minute = sharedUtils.getValueAsInt(callParams[1], 0);
    } catch (Exception ex) {
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Minutes is not a valid value."), new Object[0]);
    }

    try {
      second = sharedUtils.getValueAsInt(callParams[2], 0);
    } catch (Exception ex) {
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Seconds is not a valid value."), new Object[0]);
    }

    try {
      fraction = sharedUtils.getValueAsInt(callParams[3], 0);
    } catch (Exception ex) {
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Fraction is not valid."), new Object[0]);
    }

    try {
      precision = sharedUtils.getValueAsInt(callParams[4], 0);
    } catch (Exception ex) {
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Precision parameter is not valid."), new Object[0]);
    }

    // now, check to see if these variables are correct
    if (hour < 0 || hour > 23)
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Value of hour does not fall into the valid range."), new Object[0]);

    if (minute < 0 || minute > 59)
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Value of minute does not fall into the valid range."), new Object[0]);

    if (second < 0 || second > 59)
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Value of seconds does not fall into the valid range."), new Object[0]);

    // The fraction gets no range check of its own; precision, limited to 0 through 7, decides how
    // many of its digits are kept.
    if (precision < 0 || precision > 7)
      throw ErrorFactory4.createError("Function",
        ErrorFactory4.translate("Value of precision does not fall into the valid range."), new Object[0]);

    // pad or truncate the fraction digits to the precision
    String sfraction = "" + fraction;
    // Shorter fractions are padded with zeros on the right, e.g. fraction 5 with precision 3
    // becomes "500"; otherwise digits are cut from the right, e.g. 123456 with precision 2 keeps
    // "12", and precision 0 keeps nothing.
    if (precision > sfraction.length()) {
      for (int i = precision - sfraction.length(); i > 0; --i) {
        sfraction += "0";
      }
    } else {
      // we need to truncate the string
      sfraction = (precision <= 0 ? "" : sfraction.substring(0, precision));
    }

    // frac stays 0 when precision is 0, since no digits remain to parse.
    int frac = 0;
    if (!StringUtils3.isNullOrEmpty(sfraction)) frac = Integer.parseInt(sfraction);

    //order of params to constructor is: year, month, date, hour, minute, second, fraction.
    DateTimeValue value =
      new DateTimeValue(1970, 1, 1, hour, minute, second, frac);

    return value;
  }

}
