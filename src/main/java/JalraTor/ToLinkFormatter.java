package JalraTor;

public class ToLinkFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | tolink([text])]' desc='Renders the attribute value as an HTML link to itself, showing the optional text instead of the address.'>"
                + "<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        String text = (args != null && args.length > 0 && args[0] != null && !args[0].isEmpty()) ? args[0] : value;
        return "<a href=\"" + value + "\">" + text + "</a>";
    }
}
