/*
 * Formatter that parses an attribute value as a date and returns it formatted; describe supplies
 * its help markup and formatSingle does the work.
 */
package JalraTor;

public class FileTimeFormatter extends AttributeFormatter2 implements SqlNameMapper
{
	
	@Override
	public String describe()
	{
     	return "<rsb:info title='[rss:attr | fromfiletime([outputformat])]' desc='Converts a valid file time to a valid datetime value formatted as specified by the parameter if one was provided.'>" +
	            "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
	            "<input name='outputformat' desc='The optional output format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' />" +
	            "<output desc='The filetime converted to a valid datetime string.'/>" +
	            "</rsb:info>";
	}

	@Override
	public String formatSingle(String attrValue, String[] params) throws ConnectorException 
	{
		try
		{
			// The current time is passed to parseDate as its fallback. When no first parameter is
			// given, a null format goes to DateTimeValue.format. Any failure is rethrown as
			// ConnectorException carrying this class name and the error description.
			DateTimeValue dtv = StringUtils3.parseDate(attrValue, DateTimeValue.now(), null);
			String desc = null;
      
			if (params != null && params.length > 0)
			{
				desc = params[0];
			}
      
			return dtv.format(desc);
		}
		catch(Exception e)
		{
			throw new ConnectorException(StringUtils3.getClassName(this), StringUtils3.describe(e));
		}
	}
}
