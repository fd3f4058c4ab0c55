package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Supplies THIS_QUARTER as SQL datetime literals formatted by the source's server converter: the
 * value is midnight on the first day of the current quarter, and the default is midnight on the
 * first day of the next quarter.
 */
class ThisQuarterFunction extends ValueSourceBase
{
        /// <summary>
        /// Constructor.
        /// </summary>
        public ThisQuarterFunction(ExtendedDataConnection source)
		{
			super(source);
		}

        @Override
        public String getName()
		{
			return "THIS_QUARTER";
		}

        /// <summary>
        /// Start of the current quarter.
        /// </summary>
        @Override
        public SqlValueExpression getValueExpression()
		{
			DateTimeValue currentTime = new DateTimeValue();
			// (month - 1) % 3 is the number of months since the quarter began; e.g. May is 5, (5 -
			// 1) % 3 = 1, so stepping back one month gives April.
			currentTime.addMonths(-1 * ((currentTime.getMonth() - 1) % 3));
			DateTimeValue startTime = new DateTimeValue(currentTime.getYear(),
				currentTime.getMonth(), 1, 0, 0, 0);
			return new SqlValueExpression(SqlValueType.DATETIME,
				source.getServerConverter().convertToString(startTime));
		}

        /// <summary>
        /// Start of the next quarter.
        /// </summary>
        @Override
        public SqlValueExpression getDefaultExpression()
		{
			DateTimeValue currentTime = new DateTimeValue();
			// Adding 3 minus the same offset reaches the first month of the next quarter; e.g. for
			// May, 3 - 1 = 2 months forward gives July.
			currentTime.addMonths(3 - ((currentTime.getMonth() - 1) % 3));
			DateTimeValue startTime = new DateTimeValue(currentTime.getYear(),
				currentTime.getMonth(), 1, 0, 0, 0);
			return new SqlValueExpression(SqlValueType.DATETIME,
				source.getServerConverter().convertToString(startTime));
		}
}
