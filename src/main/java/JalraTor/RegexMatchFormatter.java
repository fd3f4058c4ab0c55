package JalraTor;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexMatchFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | regexmatch(pattern[, ifmatch][, ifnotmatch])]' desc='Returns true (or ifmatch) if the regular expression pattern matches somewhere in the attribute value, false (or ifnotmatch) otherwise.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set at least one parameter.");
        }
        String ifMatch = args.length > 1 ? args[1] : "true";
        String ifNotMatch = args.length > 2 ? args[2] : "false";
        try {
            return value != null && Pattern.compile(args[0]).matcher(value).find() ? ifMatch : ifNotMatch;
        } catch (PatternSyntaxException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), e.getMessage());
        }
    }
}
