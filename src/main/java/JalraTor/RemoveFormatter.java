package JalraTor;

public class RemoveFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | remove(start[, count])]' desc='Removes count characters (all by default) from the attribute value, starting at the zero-based index start.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        if (value == null) {
            return null;
        }
        int start;
        int count;
        try {
            start = Integer.parseInt(args[0].trim());
            count = args.length > 1 ? Integer.parseInt(args[1].trim()) : value.length() - start;
        } catch (NumberFormatException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must specify an integer for the start position.");
        }
        if (start < 0 || count < 0 || start > value.length()) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The start position or count is out of range.");
        }
        return value.substring(0, start) + value.substring(Math.min(value.length(), start + count));
    }
}
