package JalraTor;

public class TruncateFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | truncate(length[, suffix])]' desc='Cuts the attribute value to at most length characters, appending the optional suffix when it was cut.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        int length;
        try {
            length = Integer.parseInt(args[0].trim());
        } catch (NumberFormatException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must specify an integer for the length.");
        }
        if (length < 0) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must specify a positive number for the length.");
        }
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length) + (args.length > 1 && args[1] != null ? args[1] : "");
    }
}
