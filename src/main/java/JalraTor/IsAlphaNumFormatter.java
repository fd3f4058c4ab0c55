package JalraTor;

public class IsAlphaNumFormatter extends AttributeFormatter2 implements SqlNameMapper {
    @Override // JalraTor.SqlNameMapper
    public String describe() {
        String ns = "<ns prefix=String         name=http://www.vendor.example/formatters/string />";
        return "<rsb:info title='[rss:attr | " + StringUtils3.getFormatterName(this) + "([ifalphanum][, ifnotalphanum]) ]' desc='Returns true (or ifalphanum) if all characters in the attribute value are alphanumeric and there is at least one character, false (or ifnotalphanum) otherwise.'>" + (ns + "<input name='ifalphanum' desc='The optional value returned if the attribute value contains only alphabetic or numeric characters.' default= 'true' /><input name='ifnotalphanum' desc='The optional value returned if the attribute value contains nonalphabetic or nonnumeric characters.' default= 'false' /><output desc='The string true/false or ifalphanum/ifnotalphanum as described.'/>") + "</rsb:info>";
    }

    @Override // JalraTor.AttributeFormatter2
    public String formatSingle(String text, String[] args) throws ConnectorException {
        String ifAlphaNum = "true";
        String ifNotAlphaNum = "false";
        if (args != null && args.length > 0) {
            ifAlphaNum = args[0];
        }
        if (args != null && args.length > 1) {
            ifNotAlphaNum = args[1];
        }
        if (StringUtils3.isNullOrEmpty(text)) {
            return ifNotAlphaNum;
        }
        for (int ii = 0; ii < text.length(); ii++) {
            if (!Character.isLetterOrDigit(text.charAt(ii))) {
                return ifNotAlphaNum;
            }
        }
        return ifAlphaNum;
    }
}
