/*
 * Evaluates DATE_TRUNC. A static table maps each part name to a DatePart, and evaluate builds a
 * new DateTimeValue with every field below that part reset to its start. With only one argument
 * the part defaults to "DD", a null datetime gives null, and an unknown part name ends in an
 * "Invalid date-part string." error.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;
import java.util.Hashtable;

public class DateTruncFunction extends BaseFunction
{
    //
    //DATE_TRUNC('<part>', datetime)
    //
    
    public DateTruncFunction()
    {
        // One or two arguments: the datetime, then an optional part name.
        super("DATE_TRUNC", Types.TIMESTAMP, 1, 2);
    }

    /**
     * Several aliases share one part. "DAY", "DY" and "D" truncate to the start of the week, not
     * to the start of the day; "DDD", "DD" and "J" do that.
     */
    private static final Hashtable<String, DatePart> partByName = new Hashtable<String, DatePart>();
    static
    {
        partByName.put("CC", DatePart.FIRST_YEAR_OF_THE_CENTURY);
        partByName.put("SCC", DatePart.FIRST_YEAR_OF_THE_CENTURY);
        partByName.put("SYYYY", DatePart.YEAR);
        partByName.put("YYYY", DatePart.YEAR);
        partByName.put("YEAR", DatePart.YEAR);
        partByName.put("SYEAR", DatePart.YEAR);
        partByName.put("YYY", DatePart.YEAR);
        partByName.put("YY", DatePart.YEAR);
        partByName.put("Y", DatePart.YEAR);
        partByName.put("Q", DatePart.QUARTER);
        partByName.put("MONTH", DatePart.MONTH);
        partByName.put("MON", DatePart.MONTH);
        partByName.put("MM", DatePart.MONTH);
        partByName.put("RM", DatePart.MONTH);
        partByName.put("WW", DatePart.WEEKDAY_OF_THE_YEAR);
        partByName.put("W", DatePart.WEEKDAY_OF_THE_MONTH);
        partByName.put("DDD", DatePart.DAY);
        partByName.put("DD", DatePart.DAY);
        partByName.put("J", DatePart.DAY);
        partByName.put("DAY", DatePart.FIRST_DAY_OF_WEEK);
        partByName.put("DY", DatePart.FIRST_DAY_OF_WEEK);
        partByName.put("D", DatePart.FIRST_DAY_OF_WEEK);
        partByName.put("HH", DatePart.HOUR);
        partByName.put("HH12", DatePart.HOUR);
        partByName.put("HH24", DatePart.HOUR);
        partByName.put("MI", DatePart.MINUTE);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args)
            throws Exception
    {
        checkArgCount(args);
        if (isNullValue(args[0]))
            return null;

        //Get datetime to use.
        DateTimeValue dt = sharedUtils.getValueAsRSBDateTime(args[0], null);

        //Get date-part.
        String partStr = "DD";
        if (args.length > 1)
        {
            // The lookup uses this string exactly as given, with no case change. parsePart is the
            // variant that upper-cases first.
            partStr = sharedUtils.getValueAsString(args[1], null);
        }
        DatePart part = DatePart.NONE;
        if (partByName.containsKey(partStr))
            part = partByName.get(partStr);
        
        switch (part)
        {
            case FIRST_YEAR_OF_THE_CENTURY:
                int year = dt.getYear();
                // For years past 99 this gives the century's first year, e.g. 2024 gives 2001.
                // Years up to 99 are kept as they are.
                if (year > 99)
                    year = ((year / 100) * 100) + 1;
                return new DateTimeValue(year, 1, 1, 0, 0, 0);
            case YEAR:
                return new DateTimeValue(dt.getYear(), 1, 1, 0, 0, 0);
            case QUARTER:
                int month = dt.getMonth();
                // Steps back to the quarter's first month, e.g. month 8 gives 8 - (7 % 3) = 7,
                // July 1.
                return new DateTimeValue(dt.getYear(), month - ((month - 1) % 3), 1, 0, 0, 0);
            case MONTH:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
            case WEEKDAY_OF_THE_YEAR:
                // Adding 7 keeps the left side of % non-negative when dt's day number is below
                // January 1's, since Java's % keeps the dividend's sign. For example, numbers 2
                // and 5 give (2 - 5 + 7) % 7 = 4 days back.
                dt.addDays(-((dt.toDayNumber() - new DateTimeValue(dt.getYear(), 1, 1, 0, 0, 0).toDayNumber() + 7) % 7));
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case WEEKDAY_OF_THE_MONTH:
                // Same stepping as the year case, measured from the first of dt's month instead of
                // January 1.
                dt.addDays(-((dt.toDayNumber() - new DateTimeValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0).toDayNumber() + 7) % 7));
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case DAY:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case FIRST_DAY_OF_WEEK:
                // Steps back by dt's own day number, e.g. 3 means three days earlier, and then the
                // time is cleared.
                dt.addDays(-dt.toDayNumber()); //Move back to the first day of the week.
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case HOUR:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), dt.getHour(), 0, 0);
            case MINUTE:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), dt.getHour(), dt.getMinute(), 0);
        }

        // Reached only for DatePart.NONE, that is, a part string the table does not contain.
        throw ErrorFactory4.createError("Function", ErrorFactory4.translate("Invalid date-part string."));
    }

    public static DatePart parsePart(String partStr)
    {
        // Upper-cases the name before lookup, so "mm" and "MM" both give MONTH. An unknown name
        // gives NONE.
        partStr = partStr.toUpperCase();
        if (partByName.containsKey(partStr))
            return partByName.get(partStr);
        return DatePart.NONE;
    }
}
