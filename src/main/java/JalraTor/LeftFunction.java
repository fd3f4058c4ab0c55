/*
 * Implements LEFT in two forms: format3 for string arguments and the nested SqlFunction for SQL
 * evaluation. Both return the first n characters, capped at the string length. Both reject a
 * negative count, and a null string yields null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * &lt;rsb:info title='LEFT ( character_expression , integer_expression )' desc='Returns the specified number of characters counting from the left of the specified string.'&gt;
 * &lt;input name='character_expression' desc='The character expression.' required='true' /&gt;
 * &lt;input name='integer_expression' desc='The positive integer that specifies how many characters will be returned counting from the left of character_expression.' required='true' /&gt;
 * &lt;output desc='The substring.'/&gt;
 * &lt;/rsb:info&gt;
 */
public class LeftFunction extends NamespaceFormatter implements SqlNameMapper
{
    @Override
    public String describe()
    {
        return "<rsb:info title='LEFT ( character_expression , integer_expression )' desc='Returns the specified number of characters counting from the left of the specified string.'>" +
                "<ns prefix=SqlString         name=http://www.namespaces.example/formatters/string />" +
                "<input name='character_expression' desc='The character expression.' required='true' />" +
                "<input name='integer_expression' desc='The positive integer that specifies how many characters will be returned counting from the left of character_expression.' required='true' />" +
                "<output desc='The substring.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException
    {
        // The argument count is checked first, then a null string returns null before the count is
        // looked at.
        if (args.length != 2)
            throw ErrorFactory4.create("left", "Two parameters are required.", new Object[0]);
        if (args[0] == null) return null;
        String str = args[0];
        // A count that fails to parse keeps -1 and is reported through the same negative-count
        // error. For example, ("abc", "x") throws, while ("abc", "5") returns "abc".
        int length = -1;
        try
        {
            length = Integer.parseInt(args[1]);
        }
        catch (Exception ignored) {}
        if (length < 0) throw ErrorFactory4.create("left", "The count value requires a positive number.", new Object[0]);
        return str.substring(0, Math.min(str.length(), length));
    }

    public static class SqlFunction extends BaseFunction {
       public SqlFunction() {
          super("LEFT", 12, 2, 2);
       }

       @Override
       public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
          this.checkArgCount(args);
          // A null in either argument gives null before any conversion.
          if(!this.isNullValue(args[0]) && !this.isNullValue(args[1])) {
             String text = sharedUtils.getValueAsString(args[0], null);
             int position = -1;
             // A count of 0 gives an empty string.
             int count = sharedUtils.getValueAsInt(args[1], 0);
             if(count < 0) {
                throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("The count value requires a positive number."), new Object[0]);
             } else {
                // For example, "hello" with 3 gives "hel", and with 10 gives "hello" because the
                // count is capped at the length.
                return text.substring(0, Math.min(text.length(), count));
             }
          } else {
             return null;
          }
       }
    }
}
