package JalraTor;

public class LowerFunction extends NamespaceFormatter implements SqlNameMapper {
    @Override // JalraTor.NamespaceFormatter
    public String describe() {
        return "<rsb:info title='LOWER ( character_expression )' desc='Returns the character expression with the uppercase character data converted to lowercase.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='character_expression' desc='The character expression.' required='true' /><output desc='The string in lowercase.'/></rsb:info>";
    }

    @Override // JalraTor.SqlNameMapper
    public String format3(String[] parameters) throws ConnectorException {
        // Anything but exactly one parameter is rejected, so LOWER('A','B') raises an error.
        if (parameters.length != 1) {
            throw ErrorFactory4.create("lower", "You must set one parameter.", new Object[0]);
        }
        // A null input passes through as null.
        if (parameters[0] == null) {
            return null;
        }
        // Java's no-argument toLowerCase uses the default locale.
        return parameters[0].toLowerCase();
    }
}
