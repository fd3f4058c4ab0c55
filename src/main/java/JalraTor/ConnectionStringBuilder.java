/*
 * Builds a semicolon-separated list of key=value pairs in one buffer: append adds a pair, getText
 * returns the text so far, and reset starts over.
 */
package JalraTor;

import java.util.regex.Pattern;

public class ConnectionStringBuilder
{

    private static Pattern SAFE_VALUE_PATTERN = Pattern.compile("^[^\"'=;\\s\\p{Cc}]*$");
    private StringBuilder buffer = new StringBuilder();

    public void append(String name, String val)
    {
        appendPair(buffer, name, val);
    }

    public String getText()
    {
        return buffer.toString();
    }

    public void reset()
    {
        buffer = new StringBuilder();
    }

    private static void appendPair(StringBuilder sb, String key,
            String value)
    {
        if (key == null)
        {
            return;
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ';')
        {
            sb.append(";");
        }
        // A null key adds nothing, and a null value leaves just "key=". Equals signs in keys are
        // doubled, so a=b is written as a==b.
        sb.append(key.replaceAll("=", "=="));
        sb.append("=");
        if (value != null)
        {
            // Plain values go in bare, with an empty value written as ''. Values holding a double
            // quote but no single quote get single quotes. All others get double quotes with the
            // inner ones doubled, so a"b'c becomes "a""b'c".
            if (SAFE_VALUE_PATTERN.matcher(value).find())
            {
                sb.append(value.equals("") ? "''" : value);
            } else if (value.indexOf('"') > -1 && value.indexOf('\'') == -1)
            {
                sb.append('\'');
                sb.append(value);
                sb.append('\'');
            } else
            {
                sb.append('"');
                sb.append(value.replaceAll("\"", "\"\""));
                sb.append('"');
            }
        }
    }
}
