/*
 * Implements a DATEADD function that shifts a timestamp by a whole number of date or time units
 * and returns the shifted value. evaluate takes the arguments in the order unit name, count, date.
 * It returns null when the count or the date is null. Otherwise it lowercases the unit name and
 * looks it up in a static table of names and abbreviations. The DatePart found chooses which add
 * method runs on the converted date, with quarters scaled to months and weeks to days.
 * parseDatePart gives other callers the same table lookup.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Helper function to add a datepart to a Date.
 */
public class DateAddFunction2 extends BaseFunction {

  /**
   * Returned by getArgTypes: position 2, the date, is typed TIMESTAMP, while positions 0 and 1
   * carry -99 as given.
   */
  private final static int[] dateAddParts = { -99, -99, Types.TIMESTAMP };

  public DateAddFunction2() {
    super("DATEADD", Types.TIMESTAMP, 3, 3);
  }

  @Override
  public int[] getArgTypes() {
    return dateAddParts;
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception {
    // Runs before any indexing, so args[2] below is only read once the count has been checked.
    this.checkArgCount(args);

    // A null interval or date gives null
    if ((isNullValue(args[1])) || (isNullValue(args[2])))
      return null;

    // Runs after the null-result check, so a null unit paired with a null count or date returns
    // null instead of raising this error.
    if (isNullValue(args[0])) {
      String errorMessage = ErrorFactory4.localize("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted.");
      throw ErrorFactory4.createError("Function", errorMessage, new Object[] { getName() });
    }

    // The count falls back to 0 when conversion yields nothing; for example, "5" becomes 5L.
    long interval = DataTypeConverter.getValueAsLong(args[1], 0L);
    DateTimeValue datetime = context.getClientConverter().getValueAsRSBDateTime(args[2], null);

    // Lowercasing makes lookups case-insensitive, so "YYYY" becomes "yyyy" and then YEAR; the
    // empty default is not a table key and ends up as NONE.
    String datepartstring = DataTypeConverter.getValueAsString(args[0], "").toLowerCase();

    DatePart datepart = DatePart.NONE;
    if (DATE_PART_TABLE.containsKey(datepartstring))
      datepart = DATE_PART_TABLE.get(datepartstring);

    switch (datepart) {
      case YEAR:
        // The int casts here and below keep only the low 32 bits of the long count, while SECOND
        // and MILLISECOND pass the full long.
        datetime.addYears((int) interval);
        break;
      case QUARTER:
        // Example: "qq" with a count of 2 adds 6 months.
        datetime.addMonths((int) interval * 3);
        break;
      case MONTH:
        datetime.addMonths((int) interval);
        break;
      // weekday and dayofyear fall through and shift by plain days, exactly like day.
      case WEEKDAY:
      case DAY_OF_YEAR:
      case DAY:
        datetime.addDays((int) interval);
        break;
      case WEEK:
        // Example: "wk" with a count of 3 adds 21 days.
        datetime.addDays((int) interval * 7);
        break;

      case HOUR:
        datetime.addHours((int) interval);
        break;
      case MINUTE:
        datetime.addMinutes((int) interval);
        break;
      case SECOND:
        datetime.addSeconds(interval);
        break;
      case MILLISECOND:
        datetime.addMilliseconds(interval);
        break;
      case MICROSECOND:
        throw ErrorFactory4.createError("Function", ErrorFactory4.localize("Microsecond is not yet supported."), new Object[0]);
      case NANOSECOND:
        throw ErrorFactory4.createError("Function", ErrorFactory4.localize("Nanosecond is not yet supported."), new Object[0]);
      // Reached for NONE, which covers any unit string missing from the table.
      default:

        throw ErrorFactory4.createError("Function", ErrorFactory4.localize("Invalid date part string [{0}],", new Object[] { datepartstring }), new Object[0]);

    }

    return datetime;

  }

  /**
   * Every key is lowercase to match the lowered input; note that "y" maps to DAY_OF_YEAR, "m" to
   * MONTH, and "mi" or "n" to MINUTE.
   */
  private final static Hashtable<String, DatePart> DATE_PART_TABLE = new Hashtable();
  static {
    DATE_PART_TABLE.put("year", DatePart.YEAR);
    DATE_PART_TABLE.put("yy", DatePart.YEAR);
    DATE_PART_TABLE.put("yyyy", DatePart.YEAR);
    DATE_PART_TABLE.put("quarter", DatePart.QUARTER);
    DATE_PART_TABLE.put("qq", DatePart.QUARTER);
    DATE_PART_TABLE.put("q", DatePart.QUARTER);
    DATE_PART_TABLE.put("month", DatePart.MONTH);
    DATE_PART_TABLE.put("mm", DatePart.MONTH);
    DATE_PART_TABLE.put("m", DatePart.MONTH);
    DATE_PART_TABLE.put("dayofyear", DatePart.DAY_OF_YEAR);
    DATE_PART_TABLE.put("dy", DatePart.DAY_OF_YEAR);
    DATE_PART_TABLE.put("y", DatePart.DAY_OF_YEAR);
    DATE_PART_TABLE.put("day", DatePart.DAY);
    DATE_PART_TABLE.put("dd", DatePart.DAY);
    DATE_PART_TABLE.put("d", DatePart.DAY);
    DATE_PART_TABLE.put("week", DatePart.WEEK);
    DATE_PART_TABLE.put("wk", DatePart.WEEK);
    DATE_PART_TABLE.put("ww", DatePart.WEEK);
    DATE_PART_TABLE.put("weekday", DatePart.WEEKDAY);
    DATE_PART_TABLE.put("dw", DatePart.WEEKDAY);
    DATE_PART_TABLE.put("hour", DatePart.HOUR);
    DATE_PART_TABLE.put("hh", DatePart.HOUR);
    DATE_PART_TABLE.put("minute", DatePart.MINUTE);
    DATE_PART_TABLE.put("mi", DatePart.MINUTE);
    DATE_PART_TABLE.put("n", DatePart.MINUTE);
    DATE_PART_TABLE.put("second", DatePart.SECOND);
    DATE_PART_TABLE.put("ss", DatePart.SECOND);
    DATE_PART_TABLE.put("s", DatePart.SECOND);
    DATE_PART_TABLE.put("millisecond", DatePart.MILLISECOND);
    DATE_PART_TABLE.put("ms", DatePart.MILLISECOND);
    DATE_PART_TABLE.put("microsecond", DatePart.MICROSECOND);
    DATE_PART_TABLE.put("mcs", DatePart.MICROSECOND);
    DATE_PART_TABLE.put("nanosecond", DatePart.NANOSECOND);
    DATE_PART_TABLE.put("ns", DatePart.NANOSECOND);
  }

  /**
   * Does the same lookup as evaluate and returns NONE for unknown names; a null argument fails on
   * toLowerCase.
   */
  public static DatePart parseDatePart(final String datepart) {
    String datepartstring = datepart.toLowerCase();
    if (DATE_PART_TABLE.containsKey(datepartstring)) {
      return DATE_PART_TABLE.get(datepartstring);
    } else {
      return DatePart.NONE;
    }
  }
}
