/*
 * Formatter that XML-encodes an attribute value, passing an optional boolean parameter to
 * xmlEncode.
 */
package JalraTor;

public class XmlEncodeFunction extends AttributeFormatter2 implements SqlNameMapper {
    public XmlEncodeFunction() {
    }

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | xmlencode([encodesurroundingwhitespace])]' desc='Converts the attribute value to a XML encoded string.'><input name='encodesurroundingwhitespace' desc='The optional boolean value that specifies whether to escape surrounding whitespace. Default is true.' values='true, false' def='true' /><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='The result of XML encoding.'/></rsb:info>";
    }

    /**
     * Empty input yields ""; a missing first parameter means true, and a present one goes through
     * toBoolean with true as its default.
     */
    @Override
    public String formatSingle(String value, String[] parameters) throws ConnectorException {
        return StringUtils3.isEmpty(value) ? "" : StringUtils3.xmlEncode(value, parameters.length > 0 ? StringUtils3.toBoolean(parameters[0], true) : true);
    }
}
