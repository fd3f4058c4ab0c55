/*
 * QUOTENAME formatter that wraps one string in delimiters and doubles every delimiter character
 * inside it, using brackets by default or the first character of the optional second parameter.
 */
package JalraTor;

public class QuotenameFunction extends NamespaceFormatter implements SqlNameMapper {
	public QuotenameFunction() {
	}

	@Override
	public String describe() {
		return "<rsb:info title='QUOTENAME(character_string [, quote_character])' desc='Returns a valid SQL Server-delimited identifier by adding the necessary delimiters to the specified Unicode string.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='character_string' desc='The string of Unicode character data. The string is limited to 128 characters. Inputs greater than 128 characters return null.' req='true' /><input name='quote_character' desc='The optional single character to be used as the delimiter. Can be a single quotation mark, a left or right bracket, or a double quotation mark. If quote_character is not specified brackets are used.' /><output desc='The quoted string.'/></rsb:info>";
	}

	@Override
	public String format3(String[] params) throws ConnectorException {
		if (params.length < 1)
			throw ErrorFactory4.create(StringUtils3.nameOf(this), "At least one parameter is required.");
		if (params.length > 2)
			throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set two parameters.");
		// Null, empty or over-128-character input returns null rather than throwing.
		if (params[0] == null || params[0].length() <= 0 || params[0].length() > 128)
			return null;
		String s = params[0];

		char quote = ']';
		if (params.length > 1 && params[1] != null && params[1].length() > 0)
			quote = params[1].charAt(0);
		// Both '[' and ']' select bracket quoting: it opens with '[' and closes with ']', and only
		// ']' is doubled.
		if (quote == '[')
			quote = ']';

		StringBuffer result = new StringBuffer();
		if (quote == ']')
			result.append('[');
		else
			result.append(quote);

		// Example: a]b with brackets gives [a]]b]; with quote " the input a"b gives "a""b".
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == quote)
				result.append(ch).append(ch);
			else
				result.append(ch);
		}
		result.append(quote);
		return result.toString();
	}

}
