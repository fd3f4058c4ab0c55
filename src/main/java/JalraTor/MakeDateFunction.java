/*
 * Implements MAKEDATE(year, dayOfYear), returning January 1 of the year moved forward by dayOfYear
 * minus one days, or null when either argument is null, unparsable (read as -1) or out of range.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class MakeDateFunction extends BaseFunction {

    public MakeDateFunction() {
        super("MAKEDATE", 91, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0]) || isNullValue(args[1]))
            return null;

        int year = StringUtils3.parseInt(args[0] + "", -1);
        int dayOfYear = StringUtils3.parseInt(args[1] + "", -1);
        if (dayOfYear < 1 || year < 0 || year > 9999)
            return null;

        // Two-digit years are widened: 0-69 become 2000-2069 and 70-99 become 1970-1999, so
        // MAKEDATE(5, 32) gives 2005-02-01.
        if (year < 70)
            year = 2000 + year;

        if (year >= 70 && year <= 99)
            year = 1900 + year;

        DateTimeValue maxDate = new DateTimeValue(9999, 12, 31);
        DateTimeValue retval = new DateTimeValue(year, 1, 1);
        if ((dayOfYear - 1) > maxDate.difference(retval, 0))
            return null;

        retval.addDays(dayOfYear - 1);
        return retval;
    }
}
