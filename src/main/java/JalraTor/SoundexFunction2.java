package JalraTor;

public class SoundexFunction2 extends NamespaceFormatter implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='SOUNDEX(character_expression)' desc='Returns the four-character Soundex code, based on how the string sounds when spoken.'>" +
			"<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='character_expression' desc='The alphanumeric expression of character data.' " +
			"req=true /><output desc='The four-character Soundex code.'/></rsb:info>";
	}
	
	@Override
	public String format3(String[] value) throws ConnectorException {
		if (value.length != 1) {
			throw ErrorFactory4.create(StringUtils3.getName(this),
					"You must set one parameter.", new Object[0]);
		}
		// Null or empty input yields "0000".
		if (value[0] == null)
			return "0000";
		if (value[0] instanceof String
				&& (value[0].length() == 0))
			return "0000";
		value[0] = value[0].toUpperCase();
		String out = value[0].charAt(0) + "";
		for (int i = 1; i < value[0].length(); i++) {
			if (out.length() >= 4) {
				break;
			}
			// Vowels and other uncoded characters add nothing, and repeated codes are not merged.
			// For example, "Robert" gives R, then B→1, R→6, T→3, producing R163.
			switch (value[0].charAt(i)) {
			case 'B':
			case 'F':
			case 'P':
			case 'V':
				out += "1";
				break;
			case 'C':
			case 'G':
			case 'J':
			case 'K':
			case 'Q':
			case 'S':
			case 'X':
			case 'Z':
				out += "2";
				break;
			case 'D':
			case 'T':
				// Appending an int through string concatenation adds the same digit as the quoted
				// cases.
				out += 3;
				break;
			case 'L':
				out += 4;
				break;
			case 'M':
			case 'N':
				out += 5;
				break;
			case 'R':
				out += 6;
				break;
			}
		}
		while (out.length() < 4) {
			out += "0";
		}
		return out;

	}
}
