/*
 * Attribute formatter that deletes every run of whitespace, so ' a  b c ' becomes 'abc'; params
 * are ignored, and a null value throws NullPointerException.
 */
package JalraTor;

public class NoWhitespaceFormatter extends AttributeFormatter2 implements SqlNameMapper {
	final static String WHITESPACE_REGEX = "\\s+";

	@Override
	public String formatSingle(String value, String[] params)
			throws ConnectorException {
		return value.replaceAll(WHITESPACE_REGEX, "");
	}

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | nowhitespace() ]' " +
				"desc='Removes the white space from the string represented " +
				"by the atttribute value.'><ns prefix=String         " +
				"name=http://www.vendor.example/formatters/string /><output " +
				"desc='The string without the space.'/></rsb:info>";
	}
}
