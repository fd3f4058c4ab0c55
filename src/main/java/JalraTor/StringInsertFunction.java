package JalraTor;

public class StringInsertFunction extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | insert(index, value)]' desc='Inserts the given string into the attribute value at the zero-based index.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 2) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Two parameters are required.");
        }
        String text = value == null ? "" : value;
        int index;
        try {
            index = Integer.parseInt(args[0].trim());
        } catch (NumberFormatException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must specify an integer for the start position.");
        }
        if (index < 0 || index > text.length()) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The index is out of range.");
        }
        return text.substring(0, index) + args[1] + text.substring(index);
    }
}
