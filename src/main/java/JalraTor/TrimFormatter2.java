/*
 * A formatter that removes leading white space from an attribute value; describe returns the XML
 * info block shown for it.
 */
package JalraTor;

public class TrimFormatter2 extends AttributeFormatter2 implements SqlNameMapper {
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | ");
        sb.append(StringUtils3.formatterName(this));
        sb.append("()]' desc='Trims leading white space from an attribute.'>");
        String nsHeader = "<ns prefix=String         name=http://www.feedhub.example/formatters/string />";
        sb.append(nsHeader);
        sb.append("<output desc='The trimmed string.'/>");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    @Override
    public String formatSingle(String s, String[] strings) throws ConnectorException {
        return StringUtils3.trimLeading(s);
    }
}
