/*
 * Pads an attribute value to a requested width. formatSingle reads the width from the first
 * parameter and an optional pad character from the second, and describe returns the formatter's
 * help markup. Values already at least as long as the width come back unchanged and are never
 * truncated.
 */
package JalraTor;

public class RightJustifyFormatter extends AttributeFormatter2 implements SqlNameMapper
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | rjust(integer_width[, character])]' desc='Returns the right-justified attribute value in a string of length specified by the second parameter. Padding is done using the fillchar specified by the first parameter.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='width'     desc='The total width of the output string.' required='true'/><input name='character' desc='The optional character used for padding, if not specified this defaults to a space.' default=' ' /><output desc='The string right justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String val, String[] params) throws ConnectorException
	{
		if (params.length < 1)
		{
			throw new ConnectorException(StringUtils3.getTypeName(this), "You must set at least one parameter.");
		}

		// The pad defaults to a space, and only the first character of a second parameter is used.
		char pad = ' ';

		if (params.length > 1)
		{
			pad = params[1].charAt(0);
		}

		int requested = StringUtils3.parseInt(params[0],0);

		// The sign of the width picks the side and its magnitude picks the length: width 6 on
		// "abc" gives "   abc", and width -6 gives "abc   ".
		int w = Math.abs(requested);

		if (val.length() < w)
		{
			// sz is the number of pad characters: width 5 on "ab" gives 3.
			int sz = w-val.length();
			String fs = "";

			// create padding string
			for (int i=0; i<sz; i++)
				fs = fs + pad;

			// a negative width pads on the right
			if (requested >= 0)
			{
				return fs+val;
			}
			else
			{
				return val+fs;
			}
		}

		// output string is at least (width) long so print it
		return val;
	}
}
