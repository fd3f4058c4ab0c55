/*
 * Pads an attribute value to a target width with a fill character. The sign of the width chooses
 * the side: padding is appended for a non-negative width and prepended for a negative one.
 * describe returns the markup that documents the two parameters.
 */
package JalraTor;

public class LeftPadFormatter extends AttributeFormatter2 implements SqlNameMapper
{
    public LeftPadFormatter()
    {
    }

    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtils3.getName(this) + "(integer_width[, character])]' desc='Returns the attribute value left-justified in a string of length specified by the first parameter. Padding is done using the fillchar specified by the second parameter.'>" + "<ns prefix=String         name=http://www.vendor.example/formatters/string />" + "<input name='width'     desc='The total width of the output string.' required='true'/>" + "<input name='character' desc='The optional character used for padding. The default is a space.' default=' ' />" + "<output desc='The string left justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>" + "</rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException
    {
        if (args.length < 1)
        {
            throw new ConnectorException(StringUtils3.getName(this), "You must set at least one parameter.");
        }
        char character = ' ';
        if (args.length > 1)
        {
            // Only the first character of the second argument is used as the fill.
            character = args[1].charAt(0);
        }
        // A width that cannot be parsed falls back to 0, which returns the value unchanged.
        int width = StringUtils3.parseInt(args[0], 0);
        int iwidth = Math.abs(width);
        // The padding is built only when the value is shorter than the absolute width; otherwise
        // the value comes back unchanged.
        if (value.length() < iwidth)
        {
            final int max = iwidth - value.length();
            String sb = "";
            for (int i = 0; i < max; ++i)
            {
                sb += character;
            }
            // For example, "ab" with width 5 and '*' gives "ab***", while width -5 gives "***ab".
            return (width >= 0) ? value + sb : sb + value;
        }
        return value;
    }
}
