/*
 * Returns the number of characters in one attribute value, as a string; a null or empty value
 * gives "0".
 */
package JalraTor;

/**
 * Implements the getlength function, which returns the number of characters in the
 * attribute value.
 */
public class LengthFunction extends 
		AttributeFormatter2 
			implements SqlNameMapper
{

	@Override
	public String describe() 
	{
		return
			"<rsb:info title='[rss:attr | getlength()]' desc='Returns the number of characters in the attribute value.'>" +
				"<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
				"<output desc='The number of characters.'/>" +
			"</rsb:info>";
	}	


	@Override
	public String formatSingle(String value, String [] options) throws ConnectorException 
	{

		if (StringUtils3.isNullOrEmpty(value)) {
			return StringUtils3.intToString(0);
		}

		// Counts UTF-16 char units, so a character outside the Basic Multilingual Plane counts as
		// 2.
		return StringUtils3.intToString(value.length());
	}

}
