/*
 * Formats a value as one of two strings depending on whether it is a valid path to an existing
 * directory, defaulting to "true" and "false"; describe returns the help markup.
 */
package JalraTor;

public class DirExistsFunction extends AttributeFormatter2 implements SqlNameMapper
{

	@Override
	public String describe()
	{
		return  "<rsb:info title='[rss:attr | direxists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the directory exists, false (or ifnotexist) otherwise.'>" + 
				"<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />" + 
				"<input name='ifexist' desc='The optional value returned if the directory exists.' default= 'true' />" + 
				"<input name='ifnotexist' desc='The optional value returned if the directory does not exist.' default= 'false' />" + 
				"<output desc='The string true/false or ifexist/ifnotexist as described.'/>" + 
				"</rsb:info>";
	}

	@Override
	public String formatSingle(String value, String[] args) throws ConnectorException
	{
		String ifexist = "true";
		String ifnotexist = "false";
		
		// Null or missing arguments keep the defaults; arguments past the second are ignored.
		if(args != null)
		{
			if(args.length > 0)
			{
				ifexist = args[0];
			}
			
			if(args.length > 1)
			{
				ifnotexist = args[1];
			}
		}
		
		// Blank or invalid paths return ifnotexist without touching the file system.
		if(StringUtils3.isBlank(value) || !StringUtils.isValidPath(value) || !StringUtils3.directoryExists(value))
		{
			return ifnotexist;
		}
		
		return ifexist;
	}

}
