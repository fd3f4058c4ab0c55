/*
 * Attribute formatter that TSV-escapes a value into a single line; describe returns its info
 * markup.
 */
package JalraTor;

public class TsvEscapeFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | tsvescape()]' desc='Converts the attribute value to a TSV-escaped, single-line string.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<output desc='A TSV-escaped version of the attribute value.'/>" +
                "</rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        // Each value is escaped on its own, and the extra arguments are not used.
        return StringUtils3.tsvEscape(value);
    }
}
