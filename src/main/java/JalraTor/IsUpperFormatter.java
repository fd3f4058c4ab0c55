/*
 * Formatter that checks whether all the letters in a string are uppercase and returns one of two
 * caller-chosen strings, "true" and "false" by default. describe returns the help markup and
 * formatSingle does the check.
 */
package JalraTor;

public class IsUpperFormatter extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | isupper([ifupper][, ifnotupper])]'"
			+ "desc='Returns true (or ifupper) if all letters in the attribute value are uppercase and there is at least one character that is a letter, false (or ifnotupper) otherwise.'>"
			+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
			+ "<input name='ifupper' desc='The optional value returned if the attribute value is uppercase.' default= 'true' />"
			+ "<input name='ifnotupper' desc='The optional value returned if the attribute value is not uppercase.' default= 'false' />"
			+ "<output desc='The string true/false or ifupper/ifnotupper as described.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String formatSingle(String attributeName, String[] args) throws ConnectorException {
		// The first argument replaces the "true" result and the second the "false" result; missing
		// ones keep their defaults, so args ["Y"] give "Y" or "false".
		String t = (args != null && args.length > 0) ? args[0] : "true";
		String f = (args != null && args.length > 1) ? args[1] : "false";

		// Null or empty input counts as not uppercase.
		if (StringUtils3.isNullOrEmpty(attributeName)) return f;

		boolean hasLetter = false;
		for (int i = 0; i < attributeName.length(); i++) {
			// Every letter must be uppercase. Digits, spaces and punctuation are ignored,
			// for example "AB1" yields t.
			char c = attributeName.charAt(i);
			if (Character.isLetter(c)) {
				if (!Character.isUpperCase(c)) {
					return f;
				}
				hasLetter = true;
			}
		}
		// A string with no letters, such as "123", yields f even though no character failed the
		// check.
		return hasLetter ? t : f;
	}

}
