package JalraTor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64DecodeFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | base64decode()]' desc='Decodes the base 64 encoded attribute value to a UTF-8 string.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The decoded string.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.getDecoder().decode(value.replaceAll("\\s", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The value is not base 64 encoded: " + e.getMessage());
        }
    }
}
