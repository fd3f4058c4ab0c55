/*
 * Replaces every tab in a value with a fixed run of spaces whose length comes from the optional
 * first parameter, defaulting to 8.
 */
package JalraTor;

public class ExtendTabsFunction extends AttributeFormatter2
implements SqlNameMapper
{

	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | extendtabs([integer_width])]' desc='Replaces all tab characters found in the attribute value with spaces. If the tab size specified by the parameter is not given, a default tab size of 8 characters is used.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='width' desc='The optional tab width, defaults to 8 if not specified.' default='8' /><output desc='The original string value with tabs replaced by space characters.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String value, String[] parameters)
	throws ConnectorException
	{
		// default number of spaces
		int tabSize = 8;
		
		if (parameters != null && parameters.length > 0)
			tabSize = StringUtils3.toInt(parameters[0], 8);
		
		String replacement = "";
		// A width of 4 gives four spaces per tab, and a width of zero or less leaves the
		// replacement empty, so tabs are removed. Tabs are not aligned to column stops.
		for (int i=0; i<tabSize; i++)
			replacement = replacement + " ";
		
		return value.replaceAll("\t", replacement);
	}
}
