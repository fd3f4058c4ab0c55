/*
 * Formats one attribute value by passing it to StringUtils.psvEscape; describe returns the info
 * markup documenting the formatter, its namespace and its output.
 */
package JalraTor;

/**
 * Returns an attribute as a PSV-escaped, single-line string.
 */
public class PsvEscapeFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | psvescape()]' desc='Converts the attribute value to a PSV-escaped, single-line string.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><output desc='A PSV-escaped version of the attribute value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] parameters) throws ConnectorException {
        return StringUtils.psvEscape(value);
    }
}
