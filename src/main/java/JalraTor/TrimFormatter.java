package JalraTor;

public class TrimFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | trim([characters])]' desc='Removes leading and trailing white space, or the given characters, from the attribute value.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (value == null) {
            return null;
        }
        String characters = (args != null && args.length > 0 && args[0] != null) ? args[0] : "";
        int start = 0;
        int end = value.length();
        while (start < end && isTrimmed(value.charAt(start), characters)) {
            start++;
        }
        while (end > start && isTrimmed(value.charAt(end - 1), characters)) {
            end--;
        }
        return value.substring(start, end);
    }

    private static boolean isTrimmed(char c, String characters) {
        return characters.isEmpty() ? Character.isWhitespace(c) : characters.indexOf(c) >= 0;
    }
}
