package JalraTor;

import java.util.regex.Pattern;

public class SplitFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | split(delimiter, index)]' desc='Splits the attribute value at each delimiter and returns the token at the given index, where the first token is at index 1.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 2) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set two parameters.");
        }
        if (value == null || value.isEmpty()) {
            return "";
        }
        String delimiter = (args[0] == null || args[0].isEmpty()) ? " " : args[0];
        int index;
        try {
            index = Integer.parseInt(args[1].trim());
        } catch (NumberFormatException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must specify an integer for the index.");
        }
        String[] tokens = value.split(Pattern.quote(delimiter), -1);
        return index >= 1 && index <= tokens.length ? tokens[index - 1] : "";
    }
}
