/*
 * Implements the TIMEFROMPARTS formatter. describe returns its info markup, and format3 builds an
 * "h:m:s[.fraction]" string from five integer arguments. Before formatting, it checks the argument
 * count, parses each part with its own error, and range-checks hour, minute, seconds and
 * precision.
 */
package JalraTor;

public class TimeFromPartsFunction extends NamespaceFormatter implements SqlNameMapper {

	@Override
	public String describe() {
		// The info markup lists the inputs in the same order in which format3 reads vals.
		return "<rsb:info title='TIMEFROMPARTS(integer_hour, integer_minute, integer_seconds, integer_fractions, integer_precision)' desc='Returns the time value for the specified time and with the specified precision.'>" +
					"<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
					"<input name='hour' desc='The integer expression specifying the hour.' req='true'/>" +
					"<input name='minute' desc='The integer expression specifying the minute.' req='true'/>" +
					"<input name='seconds' desc='The integer expression specifying the seconds.' req='true'/>" +
					"<input name='fractions' desc='The integer expression specifying the fractions of the second.' req='true'/>" +
					"<input name='precision ' desc='The integer expression specifying the precision of the fraction.' req='true'/>" +
					"<output desc='The datetime value for the specified time and with the specified precision.' xs:type='datetime'/>" +
				"</rsb:info>";
	}

	@Override
	public String format3(String[] vals) throws ConnectorException {
		// Exactly five values are required; any other count fails before parsing starts.
		if (vals.length != 5)
			throw ErrorFactory4.create(StringUtils3.getSourceName(this),"You must set five parameters.", new Object[0]);
		int hour;
		try {
			hour = Integer.parseInt(vals[0]);
		} catch (Exception e) {
			throw ErrorFactory4.create(StringUtils3.getSourceName(this),"Hour is not a valid value.", new Object[0]);
		}

		int minute;
		try {
			minute = Integer.parseInt(vals[1]);
		} catch (Exception e) {
			throw ErrorFactory4.create(StringUtils3.getSourceName(this),"Minutes is not a valid value.", new Object[0]);
		}

		int seconds;
		try {
			seconds = Integer.parseInt(vals[2]);
		} catch (Exception e) {
			throw ErrorFactory4.create(StringUtils3.getSourceName(this),"Seconds is not a valid value.",  new Object[0]);
		}

		int fraction;
		try {
			fraction = Integer.parseInt(vals[3]);
		} catch (Exception e) {
			throw ErrorFactory4.create(StringUtils3.getSourceName(this),"Fraction is not valid.",  new Object[0]);
		}

		int precision;
		try {
			precision = Integer.parseInt(vals[4]);
		} catch (Exception e) {
			throw ErrorFactory4.create(StringUtils3.getSourceName(this),"Precision parameter is not valid.",  new Object[0]);
		}

		// Hour must be 0–23, minute and seconds 0–59, and precision 0–7; fraction has no range
		// check of its own, because precision decides how many of its digits are kept.
		if (hour < 0 || hour > 23)
			throw new ConnectorException(StringUtils3.getSourceName(this), "Value of hour does not fall into the valid range.");
		if (minute < 0 || minute > 59)
			throw new ConnectorException(StringUtils3.getSourceName(this), "Value of minute does not fall into the valid range.");
		if (seconds < 0 || seconds > 59)
			throw new ConnectorException(StringUtils3.getSourceName(this), "Value of seconds does not fall into the valid range.");
		if (precision < 0 || precision > 7)
			throw new ConnectorException(StringUtils3.getSourceName(this), "Value of precision does not fall into the valid range.");

		// Parts are not zero-padded, so hour 9, minute 5 and seconds 3 give "9:5:3".
		String res = hour + ":" + minute + ":" + seconds;

		// Precision sets the number of fraction digits. A shorter fraction is right-padded with
		// zeros, so 5 at precision 3 gives "500". A longer one is cut to its leading digits, so
		// 12345 at precision 2 gives "12". Precision 0 drops the fraction.
		String fractString = fraction+"";
		if (precision > fractString.length()) {
			for (int x = precision - fractString.length(); x > 0; x--) {
				fractString += "0";
			}
		} else if (precision <= 0) {
			fractString = "";
		} else {
			fractString = fractString.substring(0, precision);
		}

		// The dot is added only when fraction digits remain, so precision 0 gives "9:5:3" while
		// fraction 0 at precision 3 gives "9:5:3.000".
		if (fractString.length() > 0)
			res += "." + fractString;

		return res;
	}

}
