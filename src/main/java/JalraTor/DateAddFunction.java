/*
 * Implements the DATEADD formatter. It takes a date part name, a signed integer and a datetime
 * string, shifts the parsed DateTimeValue by that amount of the named unit and returns it as text.
 * The static datePartCodes table maps every accepted name and abbreviation to one of the DATE_PART
 * codes. format3 lowercases the name, looks it up in that table and then switches on the code. The
 * output uses the optional fourth parameter as a date format, or the value's own toString when
 * there is none.
 */
package JalraTor;

import java.util.Hashtable;

public class DateAddFunction extends NamespaceFormatter
implements SqlNameMapper
{
	/**
	 * The codes only need to be distinct, since their one use is to key the switch in format3.
	 */
	private static final int DATE_PART_YEAR = 0;
	private static final int DATE_PART_QUARTER = 1;
	private static final int DATE_PART_MONTH = 2;
	private static final int DATE_PART_DAY_OF_YEAR = 3;
	private static final int DATE_PART_DAY = 4;
	private static final int DATE_PART_WEEK = 5;
	private static final int DATE_PART_WEEKDAY = 6;
	private static final int DATE_PART_HOUR = 7;
	private static final int DATE_PART_MINUTE = 8;
	private static final int DATE_PART_SECOND = 9;
	private static final int DATE_PART_MILLISECOND = 10;
	private static final int DATE_PART_MICROSECOND = 11;
	private static final int DATE_PART_NANOSECOND = 12;
	
	/**
	 * The table is filled once in the static block and only read afterwards. Its keys are
	 * lowercase, and lookups lowercase the input first, so names are case-insensitive. Single
	 * letters are easy to mix up: y is day of year, m is month, n is minute and d is day.
	 */
	private static Hashtable datePartCodes = new Hashtable();
	
	static
	{
		datePartCodes.put("year", new Integer(DATE_PART_YEAR));
		datePartCodes.put("yy", new Integer(DATE_PART_YEAR));
		datePartCodes.put("yyyy", new Integer(DATE_PART_YEAR));
		datePartCodes.put("quarter", new Integer(DATE_PART_QUARTER));
		datePartCodes.put("qq", new Integer(DATE_PART_QUARTER));
		datePartCodes.put("q", new Integer(DATE_PART_QUARTER));
		datePartCodes.put("month", new Integer(DATE_PART_MONTH));
		datePartCodes.put("mm", new Integer(DATE_PART_MONTH));
		datePartCodes.put("m", new Integer(DATE_PART_MONTH));
		datePartCodes.put("dayofyear", new Integer(DATE_PART_DAY_OF_YEAR));
		datePartCodes.put("dy", new Integer(DATE_PART_DAY_OF_YEAR));
		datePartCodes.put("y", new Integer(DATE_PART_DAY_OF_YEAR));
		datePartCodes.put("day", new Integer(DATE_PART_DAY));
		datePartCodes.put("dd", new Integer(DATE_PART_DAY));
		datePartCodes.put("d", new Integer(DATE_PART_DAY));
		datePartCodes.put("week", new Integer(DATE_PART_WEEK));
		datePartCodes.put("wk", new Integer(DATE_PART_WEEK));
		datePartCodes.put("ww", new Integer(DATE_PART_WEEK));
		datePartCodes.put("weekday", new Integer(DATE_PART_WEEKDAY));
		datePartCodes.put("dw", new Integer(DATE_PART_WEEKDAY));
		datePartCodes.put("hour", new Integer(DATE_PART_HOUR));
		datePartCodes.put("hh", new Integer(DATE_PART_HOUR));
		datePartCodes.put("minute", new Integer(DATE_PART_MINUTE));
		datePartCodes.put("mi", new Integer(DATE_PART_MINUTE));
		datePartCodes.put("n", new Integer(DATE_PART_MINUTE));
		datePartCodes.put("second", new Integer(DATE_PART_SECOND));
		datePartCodes.put("ss", new Integer(DATE_PART_SECOND));
		datePartCodes.put("s", new Integer(DATE_PART_SECOND));
		datePartCodes.put("millisecond", new Integer(DATE_PART_MILLISECOND));
		datePartCodes.put("ms", new Integer(DATE_PART_MILLISECOND));
		datePartCodes.put("microsecond", new Integer(DATE_PART_MICROSECOND));
		datePartCodes.put("mcs", new Integer(DATE_PART_MICROSECOND));
		datePartCodes.put("nanosecond", new Integer(DATE_PART_NANOSECOND));
		datePartCodes.put("ns", new Integer(DATE_PART_NANOSECOND));
	}
	
	@Override
	public String describe()
	{
		return "<rsb:info title='DATEADD (datepart , integer_number , date [, dateformat])' desc='Returns the datetime value that results from adding the specified number (a signed integer) to the specified date part of the date.'><ns prefix=SqlDate         name=http://www.vendor.example/formatters/string /><input name='datepart' desc='The part of the date to add the specified number to. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req=true/><input name='number' desc='The number to be added.' req=true/><input name='date' desc='The expression of the datetime data type.' /><input name='dateformat' desc='The optional output date format.' /><output desc='The new date.' xs:type='date'/></rsb:info>";
	}
	
	@Override
	public String format3(String[] parameters)
	throws ConnectorException
	{
		// Three or four parameters are accepted, in this order: datepart, number, date and an
		// optional format.
		if (parameters.length < 3)
			throw ErrorFactory4.create(StringUtils3.getName(this), 
					"You must set one parameter.",
					new Object[0]);
		if (parameters.length > 4)
			throw ErrorFactory4.create(StringUtils3.getName(this), 
					"You must set one parameter.",
					new Object[0]);

		int code = 0;

		// get integer number
		int number;
		try
		{
			// Only a plain int parses, so "-3" works, while "1.5" or a value beyond the int range
			// is rejected with the integer error.
			number = Integer.parseInt(parameters[1]);
		}
		catch (Exception e)
		{
			throw ErrorFactory4.create(StringUtils3.getName(this), 
					"You must provide an integer. Provided [{0}].",
					new Object[]{parameters[1]});
		}
		
		// get date value
		DateTimeValue value;
		try
		{
			value = DateTimeValue.parse(parameters[2]);
		}
		catch (Exception e)
		{
			throw ErrorFactory4.create(StringUtils3.getName(this), 
					"The value is not a valid datetime. Provided [{0}].",
					new Object[]{parameters[2]});
		}

		// get date format if any
		String format = null;
		if (parameters.length > 3)
			format = parameters[3];
			
		// A null date part becomes an empty string rather than failing on toLowerCase. No key
		// matches it, so it reaches the default error.
		String datePart = parameters[0] == null ? "" : parameters[0].toLowerCase();
		// -1 is not a DATE_PART code, so any name missing from the table falls to the default
		// branch.
		int datePartNumber = -1;
		if (datePartCodes.containsKey(datePart))
			datePartNumber = ((Integer) datePartCodes.get(datePart)).intValue();
		
		switch (datePartNumber)
		{
			case DATE_PART_YEAR:
				value.addYears(number);
				break;
			case DATE_PART_QUARTER:
				// A quarter is three months, so a number of 2 adds 6 months.
				value.addMonths(number * 3);
				break;
			case DATE_PART_MONTH:
				value.addMonths(number);
				break;
			// Day of year, day and weekday all add whole days, so dy, d and dw give the same
			// result.
			case DATE_PART_DAY_OF_YEAR:
				value.addDays(number);
				break;
			case DATE_PART_DAY:
				value.addDays(number);
				break;
			case DATE_PART_WEEK:
				// A week is seven days, so a number of -2 moves the date back 14 days.
				value.addDays(7 * number);
				break;
			case DATE_PART_WEEKDAY:
				value.addDays(number);
				break;
			case DATE_PART_HOUR:
				value.addHours(number);
				break;
			case DATE_PART_MINUTE:
				value.addMinutes(number);
				break;
			case DATE_PART_SECOND:
				value.addSeconds(number);
				break;
			case DATE_PART_MILLISECOND:
				value.addMilliseconds(number);
				break;
			case DATE_PART_MICROSECOND:
				// The table recognises microsecond and nanosecond names, but they are always
				// rejected, each with its own message rather than the invalid-name one.
				throw ErrorFactory4.create("dateadd", "Microsecond is not yet supported.", new Object[0]);
			case DATE_PART_NANOSECOND:
				throw ErrorFactory4.create("dateadd", "Nanosecond is not yet supported.", new Object[0]);
			default:
				throw ErrorFactory4.create("dateadd", "Invalid date part string [{0}].", new Object[]{datePart});
		}
		
		if (format == null)
			return value.toString();
		
		return value.format(format);
	}
}
