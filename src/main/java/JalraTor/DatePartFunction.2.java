package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Returns the indicated portion of a datetime value.
 */
public class DatePartFunction extends BaseFunction {
	public DatePartFunction() {
		super("DATEPART", 4, 2, 3);
	}
	
	/**
	 * Keys are lower case; the input is lowered before lookup, so matching ignores case.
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
		
		// A missing or empty date part is an error, while a null date just returns null.
		if (isNullValue(args[0]) || DataTypeConverter.getValueAsString(args[0], null).length() <= 0)
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("The date part cannot be null."), new Object[0]);
		
		String datePart = DataTypeConverter.getValueAsString(args[0], null).toLowerCase();
		
		if (isNullValue(args[1]))
			return null;
		
        DateTimeValue dateValue = null;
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
		// Default 7 when no datefirst is given; an empty string also keeps 7.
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
		
		// Maps datefirst to a Calendar day constant: 7 gives 1 (Sunday), 1 gives 2 (Monday).
		int startDay = dateFirst % 7 + 1;
		
		DatePart dateGroup = DatePart.NONE;
		if (datePartMap.containsKey(datePart))
			dateGroup = datePartMap.get(datePart);
		
		switch (dateGroup) {
			case YEAR:
				return dateValue.getYear();
			case QUARTER:
				int month = dateValue.getMonth();
				// Month 1 to 3 gives 1, and 10 to 12 gives 4.
				return (int)((month-1)/3)+1;
			case MONTH:
				return dateValue.getMonth();
			case DAY_OF_YEAR:
				return dateValue.getDayOfYear();
			case DAY:
				return dateValue.getDay();
			case WEEK:
				// Uses the default time zone and locale of the JVM; only the first day of week is
				// set.
				Calendar weekValue_c = Calendar.getInstance();
				weekValue_c.setFirstDayOfWeek(startDay);
				weekValue_c.setTime(dateValue.toDate());
				return weekValue_c.get(Calendar.WEEK_OF_YEAR);
			case WEEKDAY:
				// Shifts the day of week by one before counting from startDay; the result stays in
				// 1 to 7, for example 2 with startDay 3 gives 2 - 3 + 8 = 7.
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
				return StringUtils3.toInt(dateValue.format("ffffff"), 0);
			case NANOSECOND:
				// Seven fraction digits followed by two zeros give nanoseconds.
				return StringUtils3.toInt(dateValue.format("fffffff00"), 0);
			case TZ_OFFSET:
                throw ErrorFactory4.create("Function", ErrorFactory4.localize("TZoffset is not yet supported."), new Object[0]);
			case ISO_WEEK:
				return dateValue.getIsoWeek();
			case ISO_DAY_OF_WEEK:
				return dateValue.getIsoDayOfWeek();
			case ISO_YEAR:
				return dateValue.getIsoYear();
			case NONE:
			default:
                throw ErrorFactory4.create("Function", ErrorFactory4.localize("Invalid date-part string."), new Object[0]);
		}
	}
}
