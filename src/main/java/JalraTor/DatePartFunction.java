/*
 * Implements DATEPART twice: format3 returns the part as a string for the formatter, and the
 * nested SqlFunction returns it as an integer for SQL evaluation. Both lowercase the part name and
 * look it up in a static alias table. Both check datefirst is from 1 to 7 and turn it into a
 * java.util.Calendar day number, then switch on the part. SqlFunction also accepts isoweek, isodow
 * and isoyear, reads ISO values from DateTimeValue getters, and returns null for a null or empty
 * date. In both, an unknown part or tzoffset throws.
 */
package JalraTor;

import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;

import cdata.sql.FunctionEvaluationContext;
public class DatePartFunction extends NamespaceFormatter implements SqlNameMapper
{
	/**
	 * Internal part codes for format3; they serve only as PART_CODES values and switch labels, so
	 * their numbers carry no other meaning.
	 */
	private static final int YEAR = 0, QUARTER = 1, MONTH = 2, 
							 DAY_OF_YEAR = 3, DAY = 4, WEEK = 5,
							 WEEKDAY = 6, HOUR = 7, MINUTE = 8,
							 SECOND = 9, MILLISECOND = 10, MICROSECOND = 11,
							 NANOSECOND = 12, TZOFFSET = 13, ISO_WEEK = 14;

	/**
	 * Maps each accepted part name and alias, all lowercase, to a code above; format3 lowercases
	 * its input before the lookup, so "YYYY" also finds YEAR.
	 */
	private static Hashtable PART_CODES;

	static
	{
		PART_CODES = new Hashtable();
		PART_CODES.put("year", new Integer(YEAR));
		PART_CODES.put("yy", new Integer(YEAR));
		PART_CODES.put("yyyy", new Integer(YEAR));

		PART_CODES.put("quarter", new Integer(QUARTER));
		PART_CODES.put("qq", new Integer(QUARTER));
		PART_CODES.put("q", new Integer(QUARTER));

		PART_CODES.put("month", new Integer(MONTH));
		PART_CODES.put("mm", new Integer(MONTH));
		PART_CODES.put("m", new Integer(MONTH));

		PART_CODES.put("dayofyear", new Integer(DAY_OF_YEAR));
		PART_CODES.put("dy", new Integer(DAY_OF_YEAR));
		PART_CODES.put("y", new Integer(DAY_OF_YEAR));

		PART_CODES.put("day", new Integer(DAY));
		PART_CODES.put("dd", new Integer(DAY));
		PART_CODES.put("d", new Integer(DAY));

		PART_CODES.put("week", new Integer(WEEK));
		PART_CODES.put("wk", new Integer(WEEK));
		PART_CODES.put("ww", new Integer(WEEK));

		PART_CODES.put("weekday", new Integer(WEEKDAY));
		PART_CODES.put("dw", new Integer(WEEKDAY));

		PART_CODES.put("hour", new Integer(HOUR));
		PART_CODES.put("hh", new Integer(HOUR));

		PART_CODES.put("minute", new Integer(MINUTE));
		PART_CODES.put("mi", new Integer(MINUTE));
		PART_CODES.put("n", new Integer(MINUTE));

		PART_CODES.put("second", new Integer(SECOND));
		PART_CODES.put("ss", new Integer(SECOND));
		PART_CODES.put("s", new Integer(SECOND));

		PART_CODES.put("millisecond", new Integer(MILLISECOND));
		PART_CODES.put("ms", new Integer(MILLISECOND));

		PART_CODES.put("microsecond", new Integer(MICROSECOND));
		PART_CODES.put("mcs", new Integer(MICROSECOND));

		PART_CODES.put("nanosecond", new Integer(NANOSECOND));
		PART_CODES.put("ns", new Integer(NANOSECOND));

		PART_CODES.put("tzoffset", new Integer(TZOFFSET));
		PART_CODES.put("tz", new Integer(TZOFFSET));

		PART_CODES.put("iso_week", new Integer(ISO_WEEK));
		PART_CODES.put("isowk", new Integer(ISO_WEEK));
		PART_CODES.put("isoww", new Integer(ISO_WEEK));
	}

	@Override
	public String describe()
	{
		return "<rsb:info title='DATEPART(datepart, date [,datefirst])' desc='Returns a character string that represents the specified date part of the specified date.'>"
			+ "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
			+ "<input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), TZoffset (tz), and ISO_WEEK (isowk,isoww).' req=true/>"
			+ "<input name='date' desc='The datetime string.' req=true/>"
			+ "<input name='datefirst' desc='The optional datetime string.' />"
			+ "<output desc='The string that represents the specified date part of the specified date.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String format3(String[] parameters) throws ConnectorException
	{
		// Accepts part, date and an optional datefirst; checks run in this order, so a bad count
		// is reported before anything is parsed.
		if(parameters.length < 2)
			throw ErrorFactory4.createException(StringUtils3.getClassName(this), "You must set at least two parameters.", new Object[0]); //$NON-NLS-1$
		else if(parameters.length > 3)
			throw ErrorFactory4.createException(StringUtils3.getClassName(this), "You can set at most three parameters.", new Object[0]); //$NON-NLS-1$

		if(parameters[0] == null || parameters[0].length() <= 0)
			throw ErrorFactory4.createException(StringUtils3.getClassName(this), "The date part cannot be null.", new Object[0]); //$NON-NLS-1$

		String theDatePart = parameters[1];
		String theDateFirst = ""; //$NON-NLS-1$
		String datePart = parameters[0].toLowerCase();

		if(parameters.length > 2)
			theDateFirst = parameters[2];

		// Default when datefirst is absent or an empty string.
		int dateFirst = 7;

		DateTimeValue dt;
		boolean dateFirstIsValid = false;

		try
		{
			// Any parse failure becomes one generic error; the original exception is not kept.
			dt = DateTimeValue.parse(theDatePart);
		}
		catch(Exception e)
		{
			throw ErrorFactory4.createException(StringUtils3.getClassName(this), "Invalid date-time string.", new Object[0]); //$NON-NLS-1$
		}

		try
		{
			// A non-numeric string throws inside the try and lands in the catch, so "x" and "0"
			// both reach the same error below.
			if(theDateFirst != null && theDateFirst.length() > 0)
				dateFirst = Integer.parseInt(theDateFirst);

			if( dateFirst >= 1 && dateFirst <= 7 )
				dateFirstIsValid = true;
		}
		catch(Exception e)
		{
			dateFirstIsValid = false;
		}

		if(!dateFirstIsValid)
			throw ErrorFactory4.createException(StringUtils3.getClassName(this), "The datefirst parameter must be an integer from 1 to 7.", new Object[0]); //$NON-NLS-1$

		// Turns datefirst into a Calendar day number: 7 becomes 7%7+1 = 1 (Calendar.SUNDAY) and 1
		// becomes 2 (Calendar.MONDAY), as setFirstDayOfWeek and the weekday arithmetic expect.
		dateFirst = (dateFirst % 7) + 1;

		// Stays -1 for an unknown name and so reaches the default branch; the name is checked only
		// after the date and datefirst have passed.
		int part = -1;

		if(PART_CODES.containsKey(datePart))
			part = ((Integer)PART_CODES.get(datePart)).intValue();

		switch( part )
		{
			case YEAR:
			{
				return dt.getYear() + ""; //$NON-NLS-1$
			}
			case QUARTER:
			{
				// Months 1-3 give 1, 4-6 give 2 and so on: May is (5-1)/3+1 = 2.
				return ( (dt.getMonth()-1) / 3 + 1 ) + ""; //$NON-NLS-1$
			}
			case MONTH:
			{
				return dt.getMonth() + ""; //$NON-NLS-1$
			}
			case DAY_OF_YEAR:
			{
				return dt.getDayOfYear() + ""; //$NON-NLS-1$
			}
			case DAY:
			{
				return dt.getDay() + ""; //$NON-NLS-1$
			}
			case WEEK:
			{
				// Calendar.getInstance() uses the default locale and time zone, so only the first
				// day of the week comes from datefirst; the minimal days in the first week stay at
				// the locale's value.
				Calendar calendar = Calendar.getInstance();
				calendar.setFirstDayOfWeek( dateFirst );
				calendar.setTime( dt.toDate() );
				return calendar.get(Calendar.WEEK_OF_YEAR) + ""; //$NON-NLS-1$
			}
			case WEEKDAY:
			{
				// Shifts days so the start day counts as 1: with start 2 (datefirst 1), day 2
				// gives 2-2+1 = 1 and day 1 gives 1-2+8 = 7.
				int day = dt.getDayOfWeek() + 1;

				if(day >= dateFirst)
					return (day - dateFirst + 1) + ""; //$NON-NLS-1$
				else
					return (day - dateFirst + 8) + ""; //$NON-NLS-1$
			}
			case HOUR:
			{
				return dt.getHour() + ""; //$NON-NLS-1$
			}
			case MINUTE:
			{
				return dt.getMinute() + ""; //$NON-NLS-1$
			}
			case SECOND:
			{
				return dt.getSecond() + ""; //$NON-NLS-1$
			}
			case MILLISECOND:
			{
				return dt.getMillisecond() + ""; //$NON-NLS-1$
			}
			case MICROSECOND:
			{
				// Microseconds and nanoseconds come from DateTimeValue.format patterns rather than
				// a getter and are returned as those formatted strings.
				return dt.format("ffffff"); //$NON-NLS-1$
			}
			case NANOSECOND:
			{
				return dt.format("fffffff00"); //$NON-NLS-1$
			}
			case TZOFFSET:
			{
				// TZoffset is a known name but always rejected.
				throw ErrorFactory4.createException(StringUtils3.getClassName(this), "TZoffset is not yet supported.", new Object[0]); //$NON-NLS-1$
			}
			case ISO_WEEK:
			{
				// ISO weeks start on Monday, and the first week has at least four days.
				Calendar calendar = Calendar.getInstance();
				calendar.setFirstDayOfWeek( Calendar.MONDAY );
				calendar.setMinimalDaysInFirstWeek( 4 );
				calendar.setTime( dt.toDate() );
				return calendar.get( Calendar.WEEK_OF_YEAR ) + ""; //$NON-NLS-1$
			}
			default:
			{
				// Unknown names raise DataFormatException, while the other errors come from
				// ErrorFactory4.
				throw new DataFormatException(ErrorFactory4.formatMessage("Invalid date-part string."));
			}
		}
	}

	/**
	 * Returns the indicated portion of a datetime value.
	 */
	public static class SqlFunction extends BaseFunction {
		public SqlFunction() {
			super("DATEPART", Types.INTEGER, 2, 3);
		}
	
		/**
		 * Holds the same aliases as PART_CODES, mapped to the DatePart enum, plus isoweek, isodow
		 * and isoyear, which only this SQL form accepts.
		 */
		private static final Hashtable<String, DatePart> datePartMap = new Hashtable<String, DatePart>();
	
		static {
			datePartMap.put("year", DatePart.YEAR);
			datePartMap.put("yy", DatePart.YEAR);
			datePartMap.put("yyyy", DatePart.YEAR);
		
			datePartMap.put("quarter", DatePart.QUARTER);
			datePartMap.put("qq", DatePart.QUARTER);
			datePartMap.put("q", DatePart.QUARTER);

			datePartMap.put("month", DatePart.MONTH);
			datePartMap.put("mm", DatePart.MONTH);
			datePartMap.put("m", DatePart.MONTH);

			datePartMap.put("dayofyear", DatePart.DAY_OF_YEAR);
			datePartMap.put("dy", DatePart.DAY_OF_YEAR);
			datePartMap.put("y", DatePart.DAY_OF_YEAR);

			datePartMap.put("day", DatePart.DAY);
			datePartMap.put("dd", DatePart.DAY);
			datePartMap.put("d", DatePart.DAY);

			datePartMap.put("week", DatePart.WEEK);
			datePartMap.put("wk", DatePart.WEEK);
			datePartMap.put("ww", DatePart.WEEK);

			datePartMap.put("weekday", DatePart.WEEKDAY);
			datePartMap.put("dw", DatePart.WEEKDAY);

			datePartMap.put("hour", DatePart.HOUR);
			datePartMap.put("hh", DatePart.HOUR);

			datePartMap.put("minute", DatePart.MINUTE);
			datePartMap.put("mi", DatePart.MINUTE);
			datePartMap.put("n", DatePart.MINUTE);

			datePartMap.put("second", DatePart.SECOND);
			datePartMap.put("ss", DatePart.SECOND);
			datePartMap.put("s", DatePart.SECOND);

			datePartMap.put("millisecond", DatePart.MILLISECOND);
			datePartMap.put("ms", DatePart.MILLISECOND);

			datePartMap.put("microsecond", DatePart.MICROSECOND);
			datePartMap.put("mcs", DatePart.MICROSECOND);

			datePartMap.put("nanosecond", DatePart.NANOSECOND);
			datePartMap.put("ns", DatePart.NANOSECOND);
		
			datePartMap.put("tzoffset", DatePart.TZ_OFFSET);
			datePartMap.put("tz", DatePart.TZ_OFFSET);

			datePartMap.put("iso_week", DatePart.ISO_WEEK);
			datePartMap.put("isowk", DatePart.ISO_WEEK);
			datePartMap.put("isoww", DatePart.ISO_WEEK);
		
			datePartMap.put("isoweek", DatePart.ISO_WEEK);
			datePartMap.put("isodow", DatePart.ISO_DAY_OF_WEEK);
			datePartMap.put("isoyear", DatePart.ISO_YEAR);
		}
	
		@Override
		public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {		
			checkArgCount(args);
		
			// A null or empty part is an error even when the date is null, since this check runs
			// first.
			if (isNullValue(args[0]) || DataTypeConverter.getValueAsString(args[0], null).length() <= 0)
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("The date part cannot be null."), new Object[0]);
		
			String datePart = DataTypeConverter.getValueAsString(args[0], null).toLowerCase();
		
			// A null date gives null before datefirst or the part name are checked, so
			// DATEPART('bogus', NULL) returns null instead of throwing.
			if (isNullValue(args[1]))
				return null;
		
	        DateTimeValue dateValue = null;
			// A DateTimeValue argument is used as it is; any other value goes through its string
			// form, and an empty string also gives null.
			if (args[1] instanceof DateTimeValue)
				dateValue = (DateTimeValue)args[1];
			else { 
				String param = DataTypeConverter.getValueAsString(args[1], null);
			
		        // There is no date to take the part from.
		        if (StringUtils3.isNullOrEmpty(param))
		            return null;
			
				dateValue = DataTypeConverter.getValueAsRSBDateTime(param, null);
			}
		
			String dateFirstStr = "";
			if (args.length > 2)
				dateFirstStr = DataTypeConverter.getValueAsString(args[2], null);
			int dateFirst = 7;
			boolean isValid = false;
	        try {
	        	if (dateFirstStr != null && dateFirstStr.length() > 0) {
	        		dateFirst = Integer.parseInt(dateFirstStr);
	        	}
        	
	        	if (dateFirst >= 1 && dateFirst <= 7)
	        		isValid = true;
	        } catch (Exception e) {
	        	isValid = false;
	        }

	        if (!isValid)
	            throw ErrorFactory4.create("Function", ErrorFactory4.localize("The datefirst parameter must be an integer from 1 to 7."), new Object[0]);
		
			// Same conversion as format3: datefirst 7 gives Calendar.SUNDAY (1) and datefirst 1
			// gives Calendar.MONDAY (2).
			int startDay = dateFirst % 7 + 1;
		
			DatePart dateGroup = DatePart.NONE;
			if (datePartMap.containsKey(datePart))
				dateGroup = datePartMap.get(datePart);
		
			// Results are boxed Integers, while format3 returns strings.
			switch (dateGroup) {
				case YEAR:
					return dateValue.getYear();
				case QUARTER:
					int month = dateValue.getMonth();
					return ((month-1)/3)+1;
				case MONTH:
					return dateValue.getMonth();
				case DAY_OF_YEAR:
					return dateValue.getDayOfYear();
				case DAY:
					return dateValue.getDay();
				case WEEK:
					Calendar weekValue_c = Calendar.getInstance();
					weekValue_c.setFirstDayOfWeek(startDay);
					weekValue_c.setTime(dateValue.toDate());
					return weekValue_c.get(Calendar.WEEK_OF_YEAR);
				case WEEKDAY:
					int nativeValue = dateValue.getDayOfWeek() + 1;
					if (nativeValue >= startDay) {
						return nativeValue - startDay + 1;
					} else {
						return nativeValue - startDay + 8;
					}
				case HOUR:
					return dateValue.getHour();
				case MINUTE:
					return dateValue.getMinute();
				case SECOND:
					return dateValue.getSecond();
				case MILLISECOND:
					return dateValue.getMillisecond();
				case MICROSECOND:
					// The formatted fraction digits are parsed back to an int, with 0 given to
					// toInt as the fallback.
					return StringUtils3.toInt(dateValue.format("ffffff"), 0);
				case NANOSECOND:
					return StringUtils3.toInt(dateValue.format("fffffff00"), 0);
				case TZ_OFFSET:
	                throw ErrorFactory4.create("Function", ErrorFactory4.localize("TZoffset is not yet supported."), new Object[0]);
				// ISO values come from DateTimeValue's own getters, not from a Calendar as in
				// format3.
				case ISO_WEEK:
					return dateValue.getIsoWeek();
				case ISO_DAY_OF_WEEK:
					return dateValue.getIsoDayOfWeek();
				case ISO_YEAR:
					return dateValue.getIsoYear();
				// NONE is the value left for names not in datePartMap.
				case NONE:
				default:
	                throw ErrorFactory4.create("Function", ErrorFactory4.localize("Invalid date-part string."), new Object[0]);
			}
		}
	}
}
