package JalraTor;

public class WordWrapFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | wordwrap([width][, separator])]' desc='Breaks the attribute value into lines of at most width characters (80 by default) at white space, joined by the separator (a line feed by default); longer words stay whole.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (value == null) {
            return null;
        }
        int width = 80;
        if (args != null && args.length > 0) {
            try {
                width = Integer.parseInt(args[0].trim());
            } catch (NumberFormatException e) {
                throw new ConnectorException(StringUtils3.nameOf(this), "You must specify an integer for the length.");
            }
        }
        String separator = (args != null && args.length > 1) ? args[1] : "\n";
        StringBuilder result = new StringBuilder();
        int lineLength = 0;
        for (String word : value.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (lineLength > 0 && lineLength + 1 + word.length() > width) {
                result.append(separator);
                lineLength = 0;
            } else if (lineLength > 0) {
                result.append(' ');
                lineLength++;
            }
            result.append(word);
            lineLength += word.length();
        }
        return result.toString();
    }
}
