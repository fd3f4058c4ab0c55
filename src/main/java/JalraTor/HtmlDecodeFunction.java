/*
 * Formatter that HTML-decodes an attribute value, with describe() returning the info markup that
 * documents its title, description, namespace and output.
 */
package JalraTor;

public class HtmlDecodeFunction extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info ");
		//title
		sb.append("title = '[rss:attr | htmldecode()]' ");
		//desc
		sb.append("desc='Converts the attribute value to an HTML-decoded string.'>");
		//ns
		sb.append("<ns prefix=HTML             ");
		sb.append("name=http://www.vendor.example/formatters/html />");
		//output value description
		sb.append("<output desc='The result of HTML decoding.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

	@Override
	public String formatSingle(String value, String[] args) throws ConnectorException {
		// Input that StringUtils.isEmpty reports as empty yields an empty string without calling
		// the decoder.
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		return StringUtils.htmlDecode(value);
	}

}
