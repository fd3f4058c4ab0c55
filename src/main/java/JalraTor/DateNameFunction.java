/*
 * Implements DATENAME(datepart, date). It validates the two parameters, parses the date string,
 * maps the date-part name or abbreviation to an internal code through a static lookup table, and
 * renders that part of the date as a string. Numeric parts such as year, day and hour come back as
 * decimal digits, while month and weekday come back as names produced by the date value's format
 * patterns. Unknown part names and the timezone-offset part raise errors instead of returning a
 * value.
 */
package JalraTor;

import java.util.Calendar;
import java.util.Hashtable;

public class DateNameFunction extends NamespaceFormatter
implements SqlNameMapper {

    private static final int YEAR = 0;
    private static final int QUARTER = 1;
    private static final int MONTH = 2;
    private static final int DAY_OF_YEAR = 3;
    private static final int DAY = 4;
    private static final int WEEK = 5;
    private static final int WEEKDAY = 6;
    private static final int HOUR = 7;
    private static final int MINUTE = 8;
    private static final int SECOND = 9;
    private static final int MILLISECOND = 10;
    private static final int MICROSECOND = 11;
    private static final int NANOSECOND = 12;
    private static final int TZ_OFFSET = 13;

    /**
     * Keys are lower-case, so lookups lowercase the caller's part name before matching. Values are
     * the integer codes above, stored boxed.
     */
    private static Hashtable DATE_PART_CODES = new Hashtable();

    static {
        DATE_PART_CODES.put("year", YEAR);
        DATE_PART_CODES.put("yy", YEAR);
        DATE_PART_CODES.put("yyyy", YEAR);
        DATE_PART_CODES.put("quarter", QUARTER);
        DATE_PART_CODES.put("qq", QUARTER);
        DATE_PART_CODES.put("q", QUARTER);
        DATE_PART_CODES.put("month", MONTH);
        DATE_PART_CODES.put("mm", MONTH);
        DATE_PART_CODES.put("m", MONTH);
        DATE_PART_CODES.put("dayofyear", DAY_OF_YEAR);
        DATE_PART_CODES.put("dy", DAY_OF_YEAR);
        DATE_PART_CODES.put("y", DAY_OF_YEAR);
        DATE_PART_CODES.put("day", DAY);
        DATE_PART_CODES.put("dd", DAY);
        DATE_PART_CODES.put("d", DAY);
        DATE_PART_CODES.put("week", WEEK);
        DATE_PART_CODES.put("wk", WEEK);
        DATE_PART_CODES.put("ww", WEEK);
        DATE_PART_CODES.put("weekday", WEEKDAY);
        DATE_PART_CODES.put("dw", WEEKDAY);
        DATE_PART_CODES.put("hour", HOUR);
        DATE_PART_CODES.put("hh", HOUR);
        DATE_PART_CODES.put("minute", MINUTE);
        DATE_PART_CODES.put("mi", MINUTE);
        DATE_PART_CODES.put("n", MINUTE);
        DATE_PART_CODES.put("second", SECOND);
        DATE_PART_CODES.put("ss", SECOND);
        DATE_PART_CODES.put("s", SECOND);
        DATE_PART_CODES.put("millisecond", MILLISECOND);
        DATE_PART_CODES.put("ms", MILLISECOND);
        DATE_PART_CODES.put("microsecond", MICROSECOND);
        DATE_PART_CODES.put("mcs", MICROSECOND);
        DATE_PART_CODES.put("nanosecond", NANOSECOND);
        DATE_PART_CODES.put("ns", NANOSECOND);
        DATE_PART_CODES.put("tzoffset", TZ_OFFSET);
        DATE_PART_CODES.put("tz", TZ_OFFSET);
    }

    @Override
    public String describe() {
        return "<rsb:info title='DATENAME(datepart , date)' desc='Returns the character string that represents the specified date part of the specified date.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), and TZoffset (tz).' req='true'/><input name='date' desc='The datetime expression.' req='true'/><output desc='The string that represents the specified date part of the specified date.' /></rsb:info>";
    }

    @Override
    public String format3(String[] params) throws ConnectorException {
        // Only the count is checked here; the date string itself is validated only by the parse
        // below.
        if (params.length != 2) {
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "Two parameters are required.");

        }
        if (params[0] == null || params[0].length() <= 0) {
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "The date part cannot be null.");
        }

        String dtString = params[1];
        DateTimeValue dtv;
        try {
            // A parse failure of any kind is reported as the same invalid date-time error, and the
            // original exception is dropped.
            dtv = DateTimeValue.parse(dtString);
        } catch (Exception ex) {
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "Invalid date-time string.");
        }

        // An unrecognized part name leaves the code at -1, which matches no case, so it falls
        // through to the default error.
        int pCode = -1;
        if (DATE_PART_CODES.containsKey(params[0].toLowerCase())) {
            Integer code = (Integer) DATE_PART_CODES.get(params[0].toLowerCase());
            pCode = code.intValue();
        }
        switch (pCode) {
            case YEAR:
                return "" + dtv.getYear();
            case QUARTER:
                // Months 1-3 give quarter 1, months 4-6 give quarter 2, and so on. For example,
                // month 8 gives (8 - 1) / 3 + 1 = 3.
                int month = dtv.getMonth();
                return "" + ((((month - 1) / 3) + 1));
            case MONTH:
                return dtv.format("MMMM");
            case DAY_OF_YEAR:
                return "" + dtv.getDayOfYear();
            case DAY:
                return "" + dtv.getDay();
            case WEEK: {
                // Week numbering uses the default calendar's locale and time zone, with Sunday
                // forced as the first day of the week, so where week 1 starts follows that
                // calendar's rules.
                Calendar cal = Calendar.getInstance();
                cal.setFirstDayOfWeek(Calendar.SUNDAY);
                cal.setTime(dtv.toDate());
                return "" + cal.get(Calendar.WEEK_OF_YEAR);
            }
            case WEEKDAY:
                return dtv.format("dddd");
            case HOUR:
                return "" + dtv.getHour();
            case MINUTE:
                return "" + dtv.getMinute();
            case SECOND:
                return "" + dtv.getSecond();
            case MILLISECOND:
                return "" + dtv.getMillisecond();
            case MICROSECOND:
                // Microseconds and nanoseconds come from fractional-second format patterns of the
                // date value, not from numeric getters.
                return dtv.format("ffffff");
            case NANOSECOND:
                return dtv.format("fffffff00");
            case TZ_OFFSET:
                // The names tz and tzoffset are recognized in the table but always rejected here.
                throw ErrorFactory4.create(StringUtils3.nameOf(this), "TZoffset is not yet supported.");
            default:
                throw new DataFormatException(ErrorFactory4.localize("Invalid date-part string."));
        }
    }

}
