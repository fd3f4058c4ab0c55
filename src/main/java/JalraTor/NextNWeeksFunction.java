/*
 * Implements a NEXT_N_WEEKS date function that yields midnight of a day whole weeks ahead,
 * formatted by the source's server converter as a DATETIME expression.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextNWeeksFunction extends ValueSourceBase {
    public NextNWeeksFunction(ExtendedDataConnection source) {
        super(source);
    }

    @Override
    public String getName() {
        return "NEXT_N_WEEKS";
    }

    @Override
    public SqlValueExpression getValueExpression() {
        DateTimeValue now = new DateTimeValue();
        // The code adds 7 minus the current day-of-week value, for example 4 days when
        // getDayOfWeek returns 3, and then drops the time of day.
        now.addDays(7 - now.getDayOfWeek());
        DateTimeValue start = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(start));
    }

    @Override
    public SqlValueExpression getDefaultExpression() {
        DateTimeValue now = new DateTimeValue();
        // The inherited position adds that many extra weeks, so with day-of-week 3 and position 2
        // the offset is 4 + 14 = 18 days.
        now.addDays(7 - now.getDayOfWeek() + 7 * this.position);
        DateTimeValue start = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(start));
    }
}
