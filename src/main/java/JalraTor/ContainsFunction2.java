/*
 * Implements CONTAINS(expressionToSearch, expressionToFind) as a formatter. describe returns the
 * info markup that documents the function and its two required inputs. format3 checks the argument
 * count and then hands both expressions to a shared ContainsFunction, together with the literal
 * results "1" and "0".
 */
package JalraTor;

public class ContainsFunction2 extends NamespaceFormatter implements SqlNameMapper {
    /**
     * One static matcher is shared by every instance, so format3 builds no new ContainsFunction
     * per call.
     */
    private static final ContainsFunction matcher = new ContainsFunction();

    @Override
    public String describe() {
        return "<rsb:info title='CONTAINS(expressionToSearch, expressionToFind)' desc='Returns 1 if expressionToFind is found within expressionToSearch; otherwise, 0.'>" +
                "<ns prefix=SqlString         name=http://www.formatters.example/formatters/string />" +
                "<input name='expressionToSearch' desc='The character expression, typically a column, to search.' req='true'/>" +
                "<input name='expressionToFind' desc='The character expression to find.' req='true'/>" +
                "<output desc='Returns 1 if expressionToFind is found within expressionToSearch; otherwise, 0.' xs:type='int'/>" +
                "</rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException {
        // Any other count, such as one or three arguments, throws before the matcher is reached.
        if (args.length != 2)
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "Two parameters are required.", new Object[0]);

        // The find expression is packed with "1" and "0", the values the description promises for
        // found and not found.
        return matcher.formatSingle(args[0], new String[]{args[1], "1", "0"});
    }
}
