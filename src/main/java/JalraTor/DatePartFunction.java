package JalraTor;

import java.util.Calendar;
import java.util.Hashtable;

public class DatePartFunction extends NamespaceFormatter implements SqlNameMapper
{
	/**
	 * Internal part codes; they only serve as switch cases.
	 */
	private static final int YEAR = 0, QUARTER = 1, MONTH = 2, 
							 DAY_OF_YEAR = 3, DAY = 4, WEEK = 5,
							 WEEKDAY = 6, HOUR = 7, MINUTE = 8,
							 SECOND = 9, MILLISECOND = 10, MICROSECOND = 11,
							 NANOSECOND = 12, TZOFFSET = 13, ISO_WEEK = 14;

	/**
	 * Keys are lower case; the requested part is lowered before lookup.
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

		// Defaults to 7 when datefirst is missing; anything outside 1..7 or not a number is
		// rejected.
		int dateFirst = 7;

		DateTimeValue dt;
		boolean dateFirstIsValid = false;

		try
		{
			dt = DateTimeValue.parse(theDatePart);
		}
		catch(Exception e)
		{
			throw ErrorFactory4.createException(StringUtils3.getClassName(this), "Invalid date-time string.", new Object[0]); //$NON-NLS-1$
		}

		try
		{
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

		// Maps datefirst (1 = Monday ... 7 = Sunday) to Calendar day numbers (1 = Sunday ... 7 =
		// Saturday), e.g. 7 becomes 1 and 1 becomes 2.
		dateFirst = (dateFirst % 7) + 1;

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
				// Months 1-3 give 1, 4-6 give 2, 7-9 give 3 and 10-12 give 4.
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
				Calendar calendar = Calendar.getInstance();
				calendar.setFirstDayOfWeek( dateFirst );
				calendar.setTime( dt.toDate() );
				return calendar.get(Calendar.WEEK_OF_YEAR) + ""; //$NON-NLS-1$
			}
			case WEEKDAY:
			{
				// Adds 1 to getDayOfWeek so the result is compared on the same scale as dateFirst.
				int day = dt.getDayOfWeek() + 1;

				// Counts days from dateFirst, so the first day of the week is 1 and the results
				// wrap within 1..7.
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
				return dt.format("ffffff"); //$NON-NLS-1$
			}
			case NANOSECOND:
			{
				// Seven fraction digits followed by two literal zeros give nine digits.
				return dt.format("fffffff00"); //$NON-NLS-1$
			}
			case TZOFFSET:
			{
				throw ErrorFactory4.createException(StringUtils3.getClassName(this), "TZoffset is not yet supported.", new Object[0]); //$NON-NLS-1$
			}
			case ISO_WEEK:
			{
				// Uses the same Calendar week rule as WEEK, with dateFirst as the first day.
				Calendar calendar = Calendar.getInstance();
				calendar.setFirstDayOfWeek( dateFirst );
				calendar.setTime( dt.toDate() );
				return calendar.get( Calendar.WEEK_OF_YEAR ) + ""; //$NON-NLS-1$
			}
			default:
			{
				// Unknown part names end up here as part stays -1.
				throw new DataFormatException(ErrorFactory4.formatMessage("Invalid date-part string."));
			}
		}
	}
}
