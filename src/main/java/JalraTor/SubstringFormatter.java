package JalraTor;

public class SubstringFormatter extends AttributeFormatter2 implements SqlNameMapper
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' desc='Returns a substring of the attribute value; starts at the index specified by the parameter.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='index' desc='The zero-based index at which the substring starts.' required='true' /><input name='length' desc='The optional length of characters from the start index. A substring to the end of the string is returned if length is not specified.'/><output desc='The substring.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String val, String[] params) throws ConnectorException
	{
		if (params.length < 1)
		{
			throw new ConnectorException(StringUtils3.getTypeName(this), "You must set one parameter.");
		}

		// Null or empty input returns an empty string before any parameter is parsed.
		if (StringUtils3.isNullOrEmpty(val))
		{
			return "";
		}

		// get the starting index
		int start = StringUtils3.parseInt(params[0], 0);

		// ensure the start index is not negative
		if (start < 0)
		{
			start = 0;
		}

		// if the starting index is longer than the original string, then we just
		// return an empty string
		if (start >= val.length())
		{
			return "";
		}

		// get the optional length parameter
		int len = -1;

		if (params.length > 1)
		{
			// A length that is missing or does not parse becomes -1, meaning the rest of the
			// string.
			len = StringUtils3.parseInt(params[1], -1);
		}

		if (len == 0)
		{
			return "";
		}

		if (len < 0)
		{
			return val.substring(start);
		}
		else
		{
			// The end is capped at the string length: "hello" with start 3 and length 10 gives
			// "lo".
			return val.substring(start, Math.min(val.length(), start+len));
		}
	}
}
