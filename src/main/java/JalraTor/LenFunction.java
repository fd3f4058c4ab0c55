package JalraTor;

public class LenFunction extends NamespaceFormatter implements SqlNameMapper {
    /**
     * Static, so every LenFunction instance delegates to this same helper.
     */
    private static final LengthFunction stringHelper = new LengthFunction();

    @Override
    public String describe() {
        return "<rsb:info title='LEN(string_expression)' desc='Returns the number of characters of the specified string expression.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='string_expression' desc='The string expression.' req='true'/><output desc='The number of characters of the specified string expression.' xs:type='int'/></rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException {
        // Zero arguments, or two or more, are rejected before args[0] is read.
        if (args.length != 1) {
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set one parameter.", new Object[0]);
        }
        return stringHelper.formatSingle(args[0], new String[0]);
    }
}
