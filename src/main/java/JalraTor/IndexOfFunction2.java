/*
 * Attribute formatter that returns, as a decimal string, the index of its first argument inside
 * the attribute value, searching from an optional start index; describe returns the markup that
 * documents these arguments and the result.
 */
package JalraTor;

public class IndexOfFunction2 extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info title='[rss:attr | ");
		sb.append(StringUtils3.nameOf(this));
		sb.append("(substring[, integer_startindex]) ]' desc='Returns the lowest zero-based index at which the substring is found in the attribute value.'>");
		sb.append("<ns prefix=String         name=http://www.formatters.example/formatters/string />");
		sb.append("<input name='substring' desc='The string to search for in the attribute value.' required='true' />");
		sb.append("<input name='startindex' desc='The optional index at which to start the search.' default='0' />");
		sb.append("<output desc='The index at which the substring is found.  If the substring is not found, -1 is returned.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
	
	@Override
	public String formatSingle(String data, String[] actualArgs) throws ConnectorException {		
		// The substring argument is required; the start index is optional and defaults to 0.
		if (actualArgs.length < 1)
			throw new ConnectorException(StringUtils3.nameOf(this), "You must set at least one parameter.");

		int startIndex = (actualArgs.length > 1) ? StringUtils3.parseInt(actualArgs[1], 0) : 0;
		// The start is clamped into 0..length-1, so in "abcabc" a start of 10 searches from 5. An
		// empty value clamps to 0, where indexOf returns 0 for an empty substring and -1 for any
		// other.
		startIndex = Math.max(Math.min(startIndex, data.length() - 1), 0);
		return StringUtils3.intToString(data.indexOf(actualArgs[0], startIndex));
	}
}
