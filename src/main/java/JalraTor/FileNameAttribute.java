/*
 * Formats a path string down to its last component, with a manual split as the fallback if
 * java.io.File throws.
 */
package JalraTor;

import java.io.File;

public class FileNameAttribute extends AttributeFormatter2 implements SqlNameMapper
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | "
				+ StringUtils3.getFormatterName(this)
				+ "()]' desc='Returns the file name from the path represented by the attribute value.'>"
				+ "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
				+ "<output desc='The name of the file including the file extension.'/></rsb:info>";
	}

	@Override
	public String formatSingle(final String input, final String[] args) throws ConnectorException
	{
		try
		{
			// Null, empty or blank input yields an empty string.
			if (StringUtils3.isNullOrEmpty(input) || StringUtils3.isBlank(input))
				return "";
			else
				return new File(input).getName();
		} catch (Exception e)
		{
			// Splits on whichever of backslash or slash comes last, so 'dir\sub/a.txt' gives
			// 'a.txt'; '.' and '..' become empty.
			int slashIndex = Math.max(input.lastIndexOf("\\"), input.lastIndexOf("/"));
			String output = input;
			if (slashIndex >= 0)
				output = input.substring(slashIndex + 1);

			if (output.equals("..") || output.equals("."))
				return "";

			return output;
		}
	}
}
