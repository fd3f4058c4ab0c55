/*
 * Formatter that maps a string to one of two caller-supplied results, depending on whether its
 * letters are all lowercase; describe returns the help markup for the islower formatter.
 */
package JalraTor;

public class IsLowerFormatter extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | islower([iflower][, ifnotlower])]'" + 
			"desc='Returns true (or iflower) if all letters in the attribute value are lowercase and there is at least one character that is a letter, false (or ifnotlower) otherwise.'" + 
			"><ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			"<input name='iflower' desc='The optional value returned if the attribute value is lowercase.' default= 'true' />" +
			"<input name='ifnotlower' desc='The optional value returned if the attribute value is not lowercase.' default= 'false' />" + 
			"<output desc='The string true/false or iflower/ifnotlower as described.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String value, String[] args) throws ConnectorException {
		// The first and second arguments override the two results; when an argument is absent, the
		// result falls back to "true" or "false".
		String lowerval = (args != null && args.length > 0) ? args[0] : "true";
		String notlowerval = (args != null && args.length > 1) ? args[1] : "false";

		// Null or empty input counts as not lowercase.
		if (StringUtils3.isNullOrEmpty(value))
			return notlowerval;

		boolean hasLetter = false;
		for (int i = 0; i< value.length(); i++) {
			// Only letters must be lowercase; digits, spaces and punctuation are ignored, so
			// "abc1" yields lowerval, as the describe() text states.
			char c = value.charAt(i);
			if (!Character.isLetter(c))
				continue;
			hasLetter = true;
			if (!Character.isLowerCase(c))
				return notlowerval;
		}
		// Input that has no letters at all, such as "123", also yields notlowerval.
		return hasLetter ? lowerval : notlowerval;
	}

}
