package JalraTor;

public class RightFunction extends NamespaceFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='RIGHT ( character_expression , integer_expression )' desc='Returns the right part of the string with the specified number of characters.'>"
             + "<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='character_expression' desc='The character expression.' required='true' /><input name='integer_expression' desc='The positive integer that specifies how many characters of the character expression will be returned.' required='true' /><output desc='The substring.'/></rsb:info>";
    }

    @Override
    public String format3 (String[] args) throws ConnectorException {

        if (args.length != 2)
            throw ErrorFactory4.create("right", "You must set two parameters.", new Object[0]);

        // First value may be null.
        if (args[0] == null) {
            return null;
        }

        String arg0 = args[0];
        // Starts at -1 so that a count that fails to parse, including a null second argument, is
        // rejected by the negative check.
        int intValue = -1;

        try {
            intValue = Integer.parseInt(args[1]);
        }
        catch (Exception ignored) {
        }

        if (intValue < 0)
            throw ErrorFactory4.create("right", "You must provide a positive number for the characters to count.", new Object[0]);

        // The start index is clamped at zero. For "abcdef" and 2 it is 4, giving "ef"; a count of
        // 10 gives start 0 and the whole string; 0 gives an empty string.
        return arg0.substring(Math.max(0, arg0.length() - intValue), arg0.length());
    }
}
