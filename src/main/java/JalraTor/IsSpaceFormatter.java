package JalraTor;

public class IsSpaceFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | isspace([ifspace][, ifnotspace])]' desc='Returns true (or ifspace) if all characters in the attribute value are white space and there is at least one character, false (or ifnotspace) otherwise.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        String ifSpace = (args != null && args.length > 0) ? args[0] : "true";
        String ifNotSpace = (args != null && args.length > 1) ? args[1] : "false";
        if (value == null || value.isEmpty()) {
            return ifNotSpace;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return ifNotSpace;
            }
        }
        return ifSpace;
    }
}
