/*
 * Checks whether an attribute value is made only of letters and returns a caller-chosen string for
 * each outcome; describe publishes usage markup for the formatter.
 */
package JalraTor;

public class AlphaFormatter extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		// Builds the help markup with the formatter's name, its two optional inputs with their
		// defaults, and the output it produces.
		return new StringBuilder()
				.append("<rsb:info title='[rss:attr | ").append(StringUtils3.getFormatterName(this)).append("([ifalpha][, ifnotalpha])]' desc='Returns true (or ifalpha) if all characters in the attribute value are alphabetic and there is at least one character, false (or ifnotalpha) otherwise.'>")
				.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
				.append("<input name='ifalpha' desc='The optional value returned if the attribute value is alphabetic.' default= 'true' /><input name='ifnotalpha' desc='The optional value returned if the attribute value is not alphabetic.' default= 'false' /><output desc='The string true/false or ifalpha/ifnotalpha as described.'/></rsb:info>")
				.toString();
	}

	@Override
	public String formatSingle(String value, String[] arguments) throws ConnectorException {
		// Missing arguments fall back to "true" and "false", so a single argument overrides only
		// the alphabetic result.
		String ifalpha = (arguments != null && arguments.length > 0)?arguments[0]:"true";
		String ifnotalpha = (arguments != null && arguments.length > 1)?arguments[1]:"false";
		
        // A null or empty value counts as not alphabetic, because at least one character is
        // required.
        if (StringUtils3.isNullOrEmpty(value)) {
        	return ifnotalpha;
        }
        
        // Character.isLetter accepts any Unicode letter, so "Ωmega" passes, while "abc1" and "a b"
        // fail at the first non-letter.
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isLetter(value.charAt(i))) {
            	return ifnotalpha;
            }
        }
        
        return ifalpha;
	}

}
