package JalraTor;

public class XmlDecodeFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | xmldecode()]' desc='Replaces the XML entity references in the attribute value (the five named ones and numeric character references) with the characters they stand for.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The decoded value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        return StringUtils.htmlDecode(value);
    }
}
