package JalraTor;

public class ToBoldFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | tobold()]' desc='Renders the text represented by the attribute value in bold.'>"
                + "<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        return "<b>" + value + "</b>";
    }
}
