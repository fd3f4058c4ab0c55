/*
 * A formatter that reports whether an attribute value is made only of digits and returns one of
 * two strings chosen by the caller. describe() returns the markup help text for the formatter, and
 * formatSingle does the check.
 */
package JalraTor;

public class IsNumericFunction extends AttributeFormatter2 implements SqlNameMapper {


    @Override
    public String describe() {
        return new StringBuilder()
                .append("<rsb:info title='[rss:attr | ").append(StringUtils3.nameOf(this)).append("([ifnum][, ifnotnum])]'")
                .append(" desc='Returns true (or ifnum) if all characters in the attribute value are digits and there is at least one character, false (or ifnotnum) otherwise.'>")
                .append("<ns prefix=String         name=http://www.formatters.example/formatters/string />")
                .append("<input name='ifnum' desc='The optional value returned if the attribute value is numeric.' default= 'true' />")
                .append("<input name='ifnotnum' desc='The optional value returned if the attribute value is not numeric.' default= 'false' />")
                .append("<output desc='The string true/false or ifnum/ifnotnum as described.'/>")
                .append("</rsb:info>")
                .toString();
    }

    @Override
    public String formatSingle(String element, String[] args) throws ConnectorException {

        // args[0] replaces the numeric result and args[1] replaces the non-numeric result, and a
        // null or short array keeps the defaults. For example, args {"Y"} gives "Y" or "false".
        String ifnum = "true";
        if(args != null && args.length > 0){
            ifnum = args[0];
        }

        String ifnotnum = "false";
        if(args != null && args.length > 1){
            ifnotnum = args[1];
        }

        // A null or empty value counts as not numeric, so at least one character is required.
        if(StringUtils3.isNullOrEmpty(element)){
            return ifnotnum;
        }
        int length = element.length();
        // Character.isDigit accepts any Unicode decimal digit, so non-ASCII digits count, while
        // "-1", "1.5" or " 1" return ifnotnum at the first character that is not a digit.
        for (int i = 0; i < length; i++) {
            if (!Character.isDigit(element.charAt(i))){
                return ifnotnum;
            }
        }

        return ifnum;
    }
}
