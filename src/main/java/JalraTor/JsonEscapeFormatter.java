/*
 * Attribute formatter whose output is the value run through StringUtils3.jsonEscape, ignoring any
 * arguments; describe returns a fixed info block giving its usage syntax.
 */
package JalraTor;

public class JsonEscapeFormatter extends AttributeFormatter2 implements SqlNameMapper {
    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
       return StringUtils3.jsonEscape(value);
    }

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | jsonescape()]' desc='Converts the attribute value to a JSON-escaped, single-line string.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A JSON-escaped version of the attribute value.'/></rsb:info>";
    }
}
