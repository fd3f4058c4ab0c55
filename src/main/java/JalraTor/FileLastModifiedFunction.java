/*
 * Attribute formatter that treats its input as a file path and returns that file's last
 * modification time formatted with the "s" pattern; describe supplies its help markup.
 */
package JalraTor;

import java.io.File;
import java.util.Date;

public class FileLastModifiedFunction extends AttributeFormatter2 implements SqlNameMapper
{
	public FileLastModifiedFunction()
	{
	}
	
	@Override
	public String describe()
	{
		return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils3.getFunctionName(this)).append("()]' desc='Returns the last modification time of the file represented by the attribute value.'>").append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />").append("<output desc='The last modification time of a file.'/></rsb:info>").toString();
	}
	
	@Override
	public String formatSingle(String input, String[] parameters) throws ConnectorException
	{
		if (StringUtils3.isBlank(input))
		{
			return "";
		}
		
		// Blank input has already returned an empty string; for a missing file File.lastModified()
		// returns 0, so the epoch time is formatted instead of an error being raised.
		File file = new File(input);
		
		return new DateTimeValue(new Date(file.lastModified())).format("s");
	}
}
