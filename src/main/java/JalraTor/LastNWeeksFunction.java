/*
 * Builds the LAST_N_WEEKS DATETIME literal: a date counted back from now, cut to midnight and
 * formatted by the source's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class LastNWeeksFunction extends ValueSourceBase {

    public LastNWeeksFunction(ExtendedDataConnection source) {
        super(source);
    }

    @Override
    public String getName() {
        return "LAST_N_WEEKS";
    }

    @Override
    public SqlValueExpression getValueExpression() {
        DateTimeValue dt = new DateTimeValue();
        // Goes back the current weekday number plus seven days per position; with getWeekday 3 and
        // position 2 that is 3 + 14 = 17 days.
        dt.addDays(-1 * (dt.getWeekday() + 7*position));
        dt = new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
        return new SqlValueExpression(
            SqlValueType.DATETIME,
            source.getServerConverter().convertToString(dt)
        );
    }
    
    @Override
    public SqlValueExpression getDefaultExpression() {
        DateTimeValue dt = new DateTimeValue();
        // The default uses the weekday alone, as if position were 0.
        dt.addDays(-1 * dt.getWeekday());
        dt = new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
        return new SqlValueExpression(
            SqlValueType.DATETIME,
            source.getServerConverter().convertToString(dt)
        );
    }
}
