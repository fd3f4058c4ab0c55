package JalraTor;

import java.util.Vector;

/**
 * One name=value parameter of a header such as Content-Type or Set-Cookie. Parameter names
 * compare without regard to case; a quoted value is stored without its quotes.
 */
class HeaderParameter
{
    private String name;
    private String value;

    HeaderParameter(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public boolean hasName(String other)
    {
        return name.equalsIgnoreCase(other);
    }

    /**
     * Splits text on the ';' that stand outside double quotes; an item without '=' is a parameter
     * with an empty value, and empty items are skipped.
     */
    public static Vector parseAll(String text)
    {
        Vector params = new Vector();
        if (text == null)
        {
            return params;
        }
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= text.length(); i++)
        {
            char c = i < text.length() ? text.charAt(i) : ';';
            if (c == '"')
            {
                quoted = !quoted;
            }
            else if (c == ';' && (!quoted || i == text.length()))
            {
                addParameter(params, text.substring(start, i));
                start = i + 1;
            }
        }
        return params;
    }

    private static void addParameter(Vector params, String item)
    {
        item = item.trim();
        if (item.length() == 0)
        {
            return;
        }
        int eq = item.indexOf('=');
        String name = eq < 0 ? item : item.substring(0, eq).trim();
        String value = eq < 0 ? "" : item.substring(eq + 1).trim();
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
        {
            value = value.substring(1, value.length() - 1);
        }
        params.addElement(new HeaderParameter(name, value));
    }

    /**
     * The value of the first parameter of that name, or an empty string when there is none.
     */
    public static String findValue(Vector params, String name)
    {
        for (int i = 0; i < params.size(); i++)
        {
            HeaderParameter param = (HeaderParameter) params.elementAt(i);
            if (param.hasName(name))
            {
                return param.getValue();
            }
        }
        return "";
    }

    public static boolean hasParameter(Vector params, String name)
    {
        for (int i = 0; i < params.size(); i++)
        {
            if (((HeaderParameter) params.elementAt(i)).hasName(name))
            {
                return true;
            }
        }
        return false;
    }
}
