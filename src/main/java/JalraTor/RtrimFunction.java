/*
 * Implements RTRIM by checking for exactly one argument, passing it to a shared TrimEndFormatter
 * and returning that formatter's result.
 */
package JalraTor;

/**
 * The RTRIM SQL function.
 */
public class RtrimFunction extends NamespaceFormatter implements SqlNameMapper {

    /**
     * A single formatter instance is created once and shared by every call to this function.
     */
    private static final TrimEndFormatter helper = new TrimEndFormatter();

    @Override
    public String describe() {
        return "<rsb:info title='RTRIM(character_expression)' desc='Returns the character expression after it removes trailing blanks.'>" + "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" + "<input name='character_expression' desc='The character expression.' req='true'/>" + "<output desc='The character expression with no trailing blanks.'/>" + "</rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException {
        if (args.length != 1) {
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set one parameter.", new Object[0]);
        }

        // The value is passed with an empty array of extra arguments.
        return helper.formatSingle(args[0], new String[0]);
    }
}
