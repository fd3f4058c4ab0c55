package JalraTor;

import java.util.UUID;

public class GuidFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | guid()]' desc='Returns a new random GUID; the attribute value is not used.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        return UUID.randomUUID().toString();
    }
}
