/*
 * Emulates PATINDEX by turning the pattern into a regular expression and returning the 1-based
 * start of its first match in args[1] as a string, or "0" when nothing matches. A null or empty
 * pattern yields null.
 */
package JalraTor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction extends NamespaceFormatter implements SqlNameMapper {
    @Override
    public String describe() {
        return "<rsb:info title='PATINDEX(pattern, expression)' desc='Returns the starting position of the first occurrence of the pattern in the expression. Returns 0 if the pattern is not found.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='pattern' desc='The character expression that contains the sequence to be found. The wild-card character % can be used only at the start or end of the expression.' req='true'/><input name='expression' desc='The expression, typically a column, to search for the pattern.' req='true'/><output desc='The starting position of the first occurrence of the pattern in the expression.' xs:type='int'/></rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException {
        if (args[0] == null || args[0].length() <= 0) {
            return null;
        }
        String arg = args[0];
        boolean beforePercent = false;
        boolean afterPercent = false;
        if (arg.startsWith("%")) {
            beforePercent = true;
        }
        if (arg.endsWith("%")) {
            afterPercent = true;
        }
        // "%abc%" looks for abc anywhere, "%abc" becomes abc$ so the match must end the text,
        // "abc%" becomes ^abc so it must start it, and a pattern with % at neither end returns "0"
        // at once.
        String base = null;
        if (beforePercent && afterPercent) {
            base = arg.substring(1, arg.length() - 1);
        } else if (beforePercent && !afterPercent) {
            base = arg.substring(1) + "$";
        } else if (beforePercent || !afterPercent) {
            return "0";
        } else {
            base = "^" + arg.substring(0, arg.length() - 1);
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < base.length(); i++) {
            char sel = base.charAt(i);
            // Each underscore becomes .+, one or more characters; every other character is copied
            // into the expression unchanged.
            if (sel == '_') {
                buf.append(".+");
            } else {
                buf.append(sel);
            }
        }
        Pattern p = Pattern.compile(buf.toString());
        Matcher m = p.matcher(args[1]);
        if (m.find()) {
            // Example: pattern "%abc" on "xxabc" compiles abc$, matches at index 2 and returns
            // "3".
            return "" + (m.start() + 1);
        }
        return "0";
    }
}
