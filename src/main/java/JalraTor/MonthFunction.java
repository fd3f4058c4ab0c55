/*
 * Implements a MONTH formatter that parses an attribute value as a date and returns its month
 * number, with an optional first argument giving the input date format.
 */
package JalraTor;

public class MonthFunction extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		// The title is built from the name getFunctionName returns for this instance, the same
		// name used in error messages.
		return "<rsb:info title='[rss:attr | " + StringUtils3.getFunctionName(this) + 
    		"([inputformat])]' desc='Returns the month component expressed as a value between 1 and 12 of the date represented by the attribute value.'>" +   		
			"<ns prefix='Date'           name=http://www.rssbus.com/formatters/date />" +		
	    	"<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
    		"<output desc='The number representation of the month of the year.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String data, String [] args) throws ConnectorException {
		try {			
			String format = null;
			// Without arguments the format stays null and is passed on as null to parseDate.
			if (args != null && args.length > 0) {
				format = args[0];
			}
			// The month is returned as 1 to 12, for example "2024-03-05" gives "3". Any parse
			// failure is rethrown as a ConnectorException under the function name.
			return StringUtils3.intToString(StringUtils3.parseDate(
				data, DateTimeValue.getDefault(), format).getMonth());
		}
		catch (Exception e) {
			throw new ConnectorException(StringUtils3.getFunctionName(this), StringUtils3.getMessage(e));
		}
	}
	
}
