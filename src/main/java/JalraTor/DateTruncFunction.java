package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;
import java.util.Hashtable;

/**
 * DATE_TRUNC('<part>', datetime); the part defaults to DD, and names match the keys below exactly,
 * so lowercase names reach the invalid-part error here, unlike parsePart.
 */
public class DateTruncFunction extends BaseFunction
{
    //
    //DATE_TRUNC('<part>', datetime)
    //
    
    public DateTruncFunction()
    {
        super("DATE_TRUNC", Types.TIMESTAMP, 1, 2);
    }

    private static final Hashtable<String, DateTruncPart> partByName = new Hashtable<String, DateTruncPart>();
    static
    {
        partByName.put("CC", DateTruncPart.FIRST_YEAR_OF_THE_CENTURY);
        partByName.put("SCC", DateTruncPart.FIRST_YEAR_OF_THE_CENTURY);
        partByName.put("SYYYY", DateTruncPart.YEAR);
        partByName.put("YYYY", DateTruncPart.YEAR);
        partByName.put("YEAR", DateTruncPart.YEAR);
        partByName.put("SYEAR", DateTruncPart.YEAR);
        partByName.put("YYY", DateTruncPart.YEAR);
        partByName.put("YY", DateTruncPart.YEAR);
        partByName.put("Y", DateTruncPart.YEAR);
        partByName.put("Q", DateTruncPart.QUARTER);
        partByName.put("MONTH", DateTruncPart.MONTH);
        partByName.put("MON", DateTruncPart.MONTH);
        partByName.put("MM", DateTruncPart.MONTH);
        partByName.put("RM", DateTruncPart.MONTH);
        partByName.put("WW", DateTruncPart.WEEKDAY_OF_THE_YEAR);
        partByName.put("W", DateTruncPart.WEEKDAY_OF_THE_MONTH);
        partByName.put("DDD", DateTruncPart.DAY);
        partByName.put("DD", DateTruncPart.DAY);
        partByName.put("J", DateTruncPart.DAY);
        partByName.put("DAY", DateTruncPart.FIRST_DAY_OF_WEEK);
        partByName.put("DY", DateTruncPart.FIRST_DAY_OF_WEEK);
        partByName.put("D", DateTruncPart.FIRST_DAY_OF_WEEK);
        partByName.put("HH", DateTruncPart.HOUR);
        partByName.put("HH12", DateTruncPart.HOUR);
        partByName.put("HH24", DateTruncPart.HOUR);
        partByName.put("MI", DateTruncPart.MINUTE);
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
            partStr = sharedUtils.getValueAsString(args[1], null);
        }
        DateTruncPart part = DateTruncPart.NONE;
        if (partByName.containsKey(partStr))
            part = partByName.get(partStr);
        
        switch (part)
        {
            case FIRST_YEAR_OF_THE_CENTURY:
                int year = dt.getYear();
                // Example: 1987 gives 1901, the first year of its century; years 0-99 are kept.
                if (year > 99)
                    year = ((year / 100) * 100) + 1;
                return new DateTimeValue(year, 1, 1, 0, 0, 0);
            case YEAR:
                return new DateTimeValue(dt.getYear(), 1, 1, 0, 0, 0);
            case QUARTER:
                int month = dt.getMonth();
                // Steps back to the first month of the quarter: month 8 gives 8 - 1 = 7.
                return new DateTimeValue(dt.getYear(), month - ((month - 1) % 3), 1, 0, 0, 0);
            case MONTH:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
            case WEEKDAY_OF_THE_YEAR:
                dt.addDays(new DateTimeValue(dt.getYear(), 1, 1, 0, 0, 0).toDayNumber() - dt.toDayNumber());
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case WEEKDAY_OF_THE_MONTH:
                dt.addDays(new DateTimeValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0).toDayNumber() - dt.toDayNumber());
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case DAY:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case FIRST_DAY_OF_WEEK:
                dt.addDays(-dt.toDayNumber()); //Move back to the first day of the week.
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
            case HOUR:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), dt.getHour(), 0, 0);
            case MINUTE:
                return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), dt.getHour(), dt.getMinute(), 0);
        }

        // Reached for unknown names, which map to NONE and match no case.
        throw ErrorFactory4.createError("Function", ErrorFactory4.translate("Invalid date-part string."));
    }

    public static DateTruncPart parsePart(String partStr)
    {
        // Uppercases first, so lookups here ignore case.
        partStr = partStr.toUpperCase();
        if (partByName.containsKey(partStr))
            return partByName.get(partStr);
        return DateTruncPart.NONE;
    }
}
