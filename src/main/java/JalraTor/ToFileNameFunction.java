/*
 * Maps one string to a lowercase file name by truncating it and replacing reserved characters with
 * underscores; describe supplies the usage markup.
 */
package JalraTor;

/**
 * Converts a <code>String</code> to a valid file name.
 */
public class ToFileNameFunction extends AttributeFormatter2 implements SqlNameMapper
{
	public ToFileNameFunction()
	{
	}

	@Override
	public String describe()
	{
		return
			"<rsb:info title='[rss:attr | tofilename()]' desc='Converts the attribute value to a valid file name. Replaces invalid characters with an underscore (_).'>" +
			"<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
			"<output desc='A valid file name.'/>" +
			"</rsb:info>";
	}

	@Override
	public String formatSingle(String sv, String[] arguments) throws ConnectorException
	{
		String replaced = sv;
		char[] replacechars = {'\"', ':', '/', '*','<', '>', '?', '\\', '|'};
		if (replaced == null)
		{
			return null;
		}

		// A value made only of dots, or an empty one, becomes the same number of underscores:
		// "..." gives "___" and "" gives "".
		if (replaced.replaceAll("\\.", "").equals(""))
		{
			String mystring = "";
			for (int x = 0; x < replaced.length(); x++)
			{
				mystring += '_';
			}
			return mystring;
		}

		// Truncation comes before replacement, and each character maps to exactly one, so the
		// result never exceeds 255 characters.
		if (replaced.length() > 255) {
			replaced = replaced.substring(0, 255);
		}

		boolean retrn = false;
		int y;
		String newString = "";
		int x;
		for ( x = 0; x < replaced.length(); x++)
		{
			retrn = false;
			for (y = 0; y < replacechars.length; y++)
			{
				if (replaced.charAt(x) == replacechars[y])
				{
					retrn = true;
					break;
				}
			}

			if (retrn)
			{
				newString += "_";
			}
			else
			{
				newString += replaced.charAt(x);
			}
		}

		// For example, "a:b/C.txt" becomes "a_b_c.txt".
		return newString.toLowerCase();

	}
}
