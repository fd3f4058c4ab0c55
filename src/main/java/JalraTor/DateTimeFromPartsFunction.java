/*
 * Turns seven integer strings (year, month, day, hour, minute, seconds, milliseconds) into one
 * formatted datetime string. describe returns the metadata block that names those seven required
 * inputs and the datetime output. format3 checks the argument count, parses each value in input
 * order and hands them to DateTimeValue for formatting.
 */
package JalraTor;

public class DateTimeFromPartsFunction extends NamespaceFormatter implements SqlNameMapper{
	@Override
    public String describe() {
		// The metadata is one concatenated string literal, and its input order matches the array
		// indexes format3 reads, from values[0] for year to values[6] for milliseconds.
		return "<rsb:info title='DATETIMEFROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute, integer_seconds, integer_milliseconds)' desc='Returns the datetime value for the specified year, month, and day.'>" +
			"<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string />" +
			"<input name='year' desc='The integer expression specifying the year.' req=true/>" +
		    "<input name='month' desc='The integer expression specifying the month.' req=true/>" +
	        "<input name='day' desc='The integer expression specifying the day.' req=true/>" +
	        "<input name='hour' desc='The integer expression specifying the hour.' req=true/>" +
            "<input name='minute' desc='The integer expression specifying the minute.' req=true/>" +
            "<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>" +
            "<input name='milliseconds' desc='The integer expression specifying the milliseconds.' req=true/>" +
	        "<output desc='The datetime value for the specified date and time.' xs:type='datetime'/>" +
		"</rsb:info>";
	}

	@Override
	public String format3(String[] values) throws ConnectorException {		
        // The count is checked before any index is read, so a call with six or eight values fails
        // with this count message and never reaches a parse error or an out-of-range read.
        if(values.length != 7) throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set seven parameters.");
        int year; int month; int day; int hour; int minute; int seconds; int milliseconds;       
        
        // Each value is parsed in its own try block so the message names the first field that
        // fails. Any exception becomes that field's message, including text such as "12.0" or " 5"
        // and a null element, for which Integer.parseInt throws NumberFormatException.
        try {
            year = Integer.parseInt(values[0]);
        } catch (Exception ex) { throw ErrorFactory4.create(StringUtils3.nameOf(this), "Year is not a valid value."); }
        
        try {
            month = Integer.parseInt(values[1]);
        } catch (Exception ex) { throw ErrorFactory4.create(StringUtils3.nameOf(this), "Month is not a valid value."); }

        try {
            day = Integer.parseInt(values[2]);
        } catch (Exception ex) { throw ErrorFactory4.create(StringUtils3.nameOf(this), "Day is not a valid value."); }
        
        try {
        	hour = Integer.parseInt(values[3]);
        } catch (Exception ex) { throw ErrorFactory4.create(StringUtils3.nameOf(this), "Hour is not a valid value."); }
        try {
        	minute = Integer.parseInt(values[4]);
        } catch (Exception ex) { throw ErrorFactory4.create(StringUtils3.nameOf(this), "Minutes is not a valid value."); }
        try {
        	seconds = Integer.parseInt(values[5]);
        } catch (Exception ex) { throw ErrorFactory4.create(StringUtils3.nameOf(this), "Seconds is not a valid value."); }
        try {
        	milliseconds = Integer.parseInt(values[6]);
        } catch (Exception ex) { throw ErrorFactory4.create(StringUtils3.nameOf(this), "Milliseconds are not a valid value."); }

		// The parsed values go to DateTimeValue unchanged and in the same order as the inputs. The
		// result is whatever its format method returns for the given pattern string.
		return new DateTimeValue(year, month, day, hour, minute, seconds, milliseconds).format("yyyy-MM-dd HH:mm:ss.fff");
	}
}
