/*
 * Pads a value on both sides with a fill character so that it is centered in the requested width.
 * When the total padding is odd, the extra fill character goes on the left.
 */
package JalraTor;

public class CenterFunction extends AttributeFormatter2 implements SqlNameMapper
{

    /** {@inheritDoc} */
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | center(integer_width[, character])]' desc='Returns the attribute value " +
                "centered in a string of width specified by the first parameter. Padding is done using " +
                "the fillchar specified by the second parameter.'><ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='width'     desc='The total width of the output string.' required='true'/><input name='character' " +
                "desc='The optional character used for padding. If not specified this defaults " +
                "to a space.' default=' ' /><output desc='The centered string.'/></rsb:info>";
    }

    /** {@inheritDoc} */
    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException
    {
        if(args.length < 1) {
            throw new ConnectorException(StringUtils3.getTypeName(this), "You must set one parameter.");
        }

        char fillChar = ' ';
        if(args.length > 1) {
            fillChar = args[1].charAt(0);
        }
        long width = StringUtils3.parseInt(args[0], 0);
        if(value.length() < width) {
            String str = "";
            // Example: value "ab" with width 7 gives toAdd 5 and two fill characters per side, and
            // since 5-2 is not 2, one more goes on the left: three left, two right. Width 6 gives
            // two on each side. A value already at or past the width is returned unchanged.
            long toAdd = width - value.length();
            for(int i =0; i < toAdd/2; i++) {
                str+=fillChar;
            }
            value = str + (toAdd-toAdd/2 == toAdd/2 ? "":""+fillChar) + value + str;
        }
        return value;
    }
}
