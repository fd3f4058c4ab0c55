package JalraTor;

public class ToAnchorFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | toanchor()]' desc='Renders the attribute value as an HTML anchor that links can point at by name.'>"
                + "<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        return "<a name=\"" + value + "\">" + value + "</a>";
    }
}
