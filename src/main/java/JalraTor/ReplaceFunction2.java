/*
 * Formatter for REPLACE that checks the argument count and nulls, then hands the work to one
 * shared static ReplaceEngine.
 */
package JalraTor;

public class ReplaceFunction2 extends NamespaceFormatter implements SqlNameMapper {
	
	private static final ReplaceEngine engine = new ReplaceEngine();

	@Override
	public String describe() {
		return "<rsb:info title='REPLACE(string_expression, string_pattern, string_replacement)' desc='Replaces all occurrences of a string with another string.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='string_expression' desc='The string expression to be searched. Can be a character or binary data type.' req='true' /><input name='string_pattern' desc='The substring to be found. Cannot be an empty string.' req='true'/><input name='string_replacement' desc='The replacement string.' req='true'/><output desc='The new string.'/></rsb:info>";
	}

	@Override
	public String format3(String[] inputs) throws ConnectorException {
		// A wrong argument count raises an error, while any null argument yields null rather than
		// an error.
		if (inputs == null || inputs.length!=3)
			throw ErrorFactory4.createException(StringUtils3.nameOf(this), "You must set three parameters.");
		if (inputs[0] == null || inputs[1] == null || inputs[2] == null)
			return null;
		
		// formatSingle receives the pattern first and the replacement second, packed as a
		// two-element array.
		String[] pattern = new String[]{inputs[1], inputs[2]};
		return engine.formatSingle(inputs[0], pattern);
	}
}
