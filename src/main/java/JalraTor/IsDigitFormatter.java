package JalraTor;

public class IsDigitFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | isdigit([ifdigit][, ifnotdigit])]' desc='Returns true (or ifdigit) if all characters in the attribute value are digits and there is at least one character, false (or ifnotdigit) otherwise.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        String ifDigit = (args != null && args.length > 0) ? args[0] : "true";
        String ifNotDigit = (args != null && args.length > 1) ? args[1] : "false";
        if (value == null || value.isEmpty()) {
            return ifNotDigit;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return ifNotDigit;
            }
        }
        return ifDigit;
    }
}
