/*
 * Supplies a DATETIME SQL value for midnight on January 1 of a year ahead of a freshly built
 * DateTimeValue, rendered as text by the source's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class DateRangeFunction extends ValueSourceBase {

    public DateRangeFunction(ExtendedDataConnection connection) {
        super(connection);
    }

    @Override
    public String getName() {
        return "NEXT_N_YEARS";
    }

    @Override
    public SqlValueExpression getValueExpression() {
        // Only the year of the advanced DateTimeValue is kept, so month, day and time of day are
        // reset to January 1, 00:00:00.
        DateTimeValue currTime = new DateTimeValue();
        currTime.addYears(1);

        DateTimeValue ninYear = new DateTimeValue(currTime.getYear(), 1, 1, 0, 0, 0);

        return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(ninYear));
    }

    @Override
    public SqlValueExpression getDefaultExpression() {
        DateTimeValue currTime = new DateTimeValue();
        // Advances by one year plus the inherited position, so with position 2 and starting year Y
        // the result is January 1 of Y+3.
        currTime.addYears(1 + this.position);

        DateTimeValue ninYear = new DateTimeValue(currTime.getYear(), 1, 1, 0, 0, 0);

        return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(ninYear));
    }

}
