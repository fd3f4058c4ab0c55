/*
 * Formatter that splits the attribute value on a delimiter and returns the token at a 1-based
 * index, with negative indexes counting from the end; describe returns the markup that documents
 * the two required parameters.
 */
package JalraTor;

public class TokenFormatter extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " + StringUtils3.getName(this) + "(delimiter, integer_index)]' "
				+ "desc='Splits the string represented by the attribute value into "
				+ "tokens delimited by the first parameter and returns the token at the index "
				+ "specified by the second parameter; counts from the left.'>"
				+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
				+ "<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' />"
				+ "<input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' />"
				+ "<output desc='The requested token.'/>" + "</rsb:info>";
	}

	@Override
	public String formatSingle(final String attrValue, final String[] formatterParams) throws ConnectorException {
		if (formatterParams.length < 2)
			throw new ConnectorException(StringUtils3.getName(this), "You must set two parameters.");
		// 1 is passed as the fallback when parsing the index; index 0 or an empty attribute gives
		// an empty string.
		final int tokenIndex = StringUtils3.toInt(formatterParams[1], 1);
		if (tokenIndex == 0 || StringUtils3.isNullOrEmpty(attrValue)) {
			return "";
		}
		// An empty delimiter falls back to a single space.
		final String delimiter = StringUtils3.isNullOrEmpty(formatterParams[0]) ? " " : formatterParams[0];
		final String[] tokens = StringUtils3.split(attrValue, false, delimiter);
		final int c = tokens.length;
		int actualIndex;
		// For "a,b,c" with delimiter ",", index 2 gives "b" and -1 gives 3 + -1 = 2, so "c", while
		// 5 or -4 fall outside and return "".
		if (tokenIndex >= 1 && tokenIndex <= c) {
			actualIndex = tokenIndex - 1;
		} else {
			// negative indexes count back from the last token
			if ((tokenIndex >= 0) || ((c + tokenIndex) < 0)) {
				return "";
			}
			actualIndex = c + tokenIndex;
		}
		return tokens[actualIndex];
	}

}
