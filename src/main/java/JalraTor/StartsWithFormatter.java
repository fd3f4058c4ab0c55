package JalraTor;

public class StartsWithFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | startswith(prefix[, iftrue][, iffalse])]' desc='Returns true (or iftrue) if the attribute value starts with the prefix, false (or iffalse) otherwise.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        String ifTrue = args.length > 1 ? args[1] : "true";
        String ifFalse = args.length > 2 ? args[2] : "false";
        return value != null && args[0] != null && value.startsWith(args[0]) ? ifTrue : ifFalse;
    }
}
