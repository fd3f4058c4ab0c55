package JalraTor;

public class ReplaceEngine extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | replace(oldvalue, newvalue)]' desc='Replaces every occurrence of oldvalue in the attribute value with newvalue.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 2) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Two parameters are required.");
        }
        if (value == null || args[0] == null || args[0].isEmpty()) {
            return value;
        }
        return value.replace(args[0], args[1] == null ? "" : args[1]);
    }
}
