/*
 * Wraps each whole-word, case-insensitive occurrence of a keyword in the input string in a
 * yellow-background HTML span, returning the input unchanged when the keyword is empty; describe
 * returns markup that documents the single keyword parameter and the HTML output.
 */
package JalraTor;

import java.util.regex.Matcher;

public class HighlightFunction extends AttributeFormatter2 implements SqlNameMapper
{
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | " + StringUtils3.nameOf(this) + "(keyword)]' desc='Highlights occurrences of the specified keyword for easier viewing.'>" + "<ns prefix=HTML             name=http://www.formatters.example/formatters/html />" + "<input name='keyword' desc='The keyword to highlight.' required='true'/><output desc='The highlighted HTML string.' /></rsb:info>";
    }
    
    @Override
    public String formatSingle(final String s, final String[] array) throws ConnectorException {
        // At least one argument is required, and only the first is used as the keyword.
        if (array.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        if (StringUtils3.isEmpty(array[0])) {
            return s;
        }
        // The keyword is regex-escaped so characters such as '.' match literally, and
        // quoteReplacement keeps '$' or '\' in the encoded keyword from being read as group
        // references; the span holds the encoded keyword rather than the matched text, so with
        // keyword "abc" an input "ABC" comes out as "abc" inside the span.
        return s.replaceAll("\\b(?i)" + StringUtils3.escapeRegex(array[0]) + "\\b", Matcher.quoteReplacement("<span style='background-color:#FFFF00'>" + htmlEncode(array[0]) + "</span>"));
    }
    
    /**
     * Escapes the five HTML-significant characters and copies the rest, so "a<b" becomes "a&lt;b".
     */
    private static String htmlEncode(final String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
