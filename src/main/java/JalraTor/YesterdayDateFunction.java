/*
 * Value source named YESTERDAY whose value is the previous day at midnight and whose default is
 * today at midnight, both as text from the connection's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class YesterdayDateFunction extends ValueSourceBase
{
    public YesterdayDateFunction(ExtendedDataConnection connection)
    {
        super(connection);
    }

    @Override
    public String getName()
    {
        return "YESTERDAY";
    }
    
    @Override
    public SqlValueExpression getValueExpression()
    {
        DateTimeValue dtv = new DateTimeValue();
        dtv.addDays(-1);
        // Rebuilding from year, month and day drops the time: 14:30 on the 5th becomes 00:00 on
        // the 4th.
        dtv = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(dtv));
    }
    
    @Override
    public SqlValueExpression getDefaultExpression()
    {
        DateTimeValue dtv = new DateTimeValue();
        dtv = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(dtv));
    }
}
