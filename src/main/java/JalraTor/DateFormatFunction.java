/*
 * Evaluates a DATE_FORMAT SQL function that returns VARCHAR and takes a date value and a format
 * string. A null date or an empty format gives null, and a string date is parsed into a
 * DateTimeValue first. Each '%' code in the format maps to a DateTimeValue pattern or getter, and
 * other characters are copied through. Codes %D, %M, %u, %v and %x raise a format error instead of
 * producing output.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class DateFormatFunction extends BaseFunction {

	public DateFormatFunction() {
		super("DATE_FORMAT", Types.VARCHAR, 2,2);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception
	{
		checkArgCount(args);
		
		if (isNullValue(args[0]))
			return null;
		
		String f = sharedUtils.getValueAsString(args[1], null);
		if (StringUtils.isEmpty(f))
			return null;

		DateTimeValue d = null;

		Object obj = args[0];
		if (obj instanceof String)
		{
			// An unparsable string is swallowed here, so the function yields null instead of
			// failing.
			try
			{
				String dStr = (String)obj;
				d = DateTimeValue.parse(dStr);
			}
			catch(Exception exc)
			{}
		}
		else if (obj instanceof DateTimeValue)
		{
			d = (DateTimeValue)obj;
		}
		
		// Any argument type other than String or DateTimeValue also leaves d null.
		if (d == null)
			return null;

		
		
		StringBuilder sb = new StringBuilder();
		
		boolean beginFormat = false;
		
		for(int i = 0; i < f.length(); i++)
		{
			char c = f.charAt(i);
			
			// A '%' opens a code and the flag is cleared after the next character, so "%%" emits
			// one '%'. A lone '%' at the end of the format emits nothing.
			if (c == '%' && !beginFormat) {beginFormat = true; continue;}
			
			if (beginFormat)
			{
				switch (c)
				{
				case 'a':
					sb.append(d.format("ddd"));
					break;
				case 'b':
					sb.append(d.format("MMM"));
					break;
				case 'c':
					// getMonth and getDayOfMonth are appended as plain ints with no padding,
					// unlike the "MM" and "dd" patterns.
					sb.append(d.getMonth());
					break;
				case 'd':
					sb.append(d.format("dd"));
					break;
				case 'e':
					sb.append(d.getDayOfMonth());
					break;
				case 'f':
					sb.append(d.format("ffffff"));
					break;
				case 'D': // Need support
					throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("The format '{0}' in DATE_FORMAT function is not yet supported.","%D"));
				case 'H':
					sb.append(d.format("HH"));
					break;
				case 'h': // same as I
				case 'I':
					sb.append(d.format("hh"));
					break;
				case 'i':
					sb.append(d.format("mm"));
					break;
				case 'j':
					// The day of the year is padded to three digits, so 5 becomes "005".
					sb.append(String.format("%03d", d.getDayOfYear()));
					break;
				case 'k':
					sb.append(d.getHour());
					break;
				case 'l':
					sb.append(d.format("h"));
					break;
				case 'M':// need support
					throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("The format '{0}' in DATE_FORMAT function is not yet supported.","%M"));
				case 'm':
					sb.append(d.format("MM"));
					break;
				case 'p':
					// A getHour of 12 or more gives PM; anything lower gives AM.
					if (d.getHour() >= 12)
						sb.append("PM");
					else
						sb.append("AM");
					break;
				case 'r':
					sb.append(d.format("hh:mm:ss a"));
					break;
				case 'S': // same as s
				case 's':
					sb.append(d.format("ss"));
					break;
				case 'T':
					sb.append(d.format("HH:mm:ss"));
					break;
				case 'U':
					// %U prints getWeek minus one, padded to two digits, so a week of 1 prints
					// "00"; %V prints getWeek unchanged.
					sb.append(String.format("%02d", d.getWeek()-1));
					break;
				case 'u': // need support
					throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("The format '{0}' in DATE_FORMAT function is not yet supported.","%u"));
				case 'V':
					sb.append(String.format("%02d", d.getWeek()));
					break;
				case 'v': // need support
					throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("The format '{0}' in DATE_FORMAT function is not yet supported.","%v"));
				case 'W':
					sb.append(d.format("dddd"));
					break;
				case 'w':
					sb.append(d.getDayOfWeek());
					break;
				case 'X':
					// %X and %Y both print the four-digit year using the same pattern.
					sb.append(d.format("yyyy"));
					break;
				case 'x': // Need support
					throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("The format '{0}' in DATE_FORMAT function is not yet supported.","%x"));
				case 'Y':
					sb.append(d.format("yyyy"));
					break;
				case 'y':
					sb.append(d.format("yy"));
					break;
				case '%':
					sb.append("%");
					break;
				// An unknown code emits only its letter and drops the '%', so "%q" yields "q".
				default:
					beginFormat = false;
					sb.append(c);
					break;
				}
				beginFormat = false;
			}
			else
			{
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
}
