package JalraTor;

import java.util.regex.Pattern;

public class RegexReplaceFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | regexreplace(pattern, replacement)]' desc='Replaces every match of the regular expression pattern in the attribute value with the replacement, in which $1 and the like name the groups.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 2) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Two parameters are required.");
        }
        if (value == null) {
            return null;
        }
        try {
            return Pattern.compile(args[0]).matcher(value).replaceAll(args[1] == null ? "" : args[1]);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), e.getMessage());
        }
    }
}
