/*
 * Formatter that returns the URL-decoded form of the text passed as attrName; the vals array is
 * not used.
 */
package JalraTor;

public class UrlDecodeFunction extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | urldecode()]' desc='Converts the attribute value to a URL decoded string.'>" +
					"<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
					"<output desc='The result of URL decoding.'/>" +
				"</rsb:info>";
	}

	@Override
	public String formatSingle(String attrName, String[] vals) throws ConnectorException {
		return StringUtils3.decodeUrl(attrName);
	}

}
