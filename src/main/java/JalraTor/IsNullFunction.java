/*
 * Implements an ISNULL formatter that returns its first argument unless it is null or empty, in
 * which case the second argument is returned.
 */
package JalraTor;

public class IsNullFunction extends NamespaceFormatter implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='ISNULL ( check_expression , replacement_value )' desc='Replaces null with the specified replacement value.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='check_expression' desc='The expression to be checked for null.' required='true' /><input name='replacement_value' desc='The expression to be returned if check_expression is null.' required='true' /><output desc='Returns the value of check_expression if it is not null; otherwise, replacement_value is returned.'/></rsb:info>";
  }

  @Override
  public String format3(String[] args) throws ConnectorException {
    String arg1 = null;
    String arg2 = "";

    // Exactly two arguments are accepted; any other count raises an error before either one is
    // read.
    if (args.length != 2) throw ErrorFactory4.create("isnull", "Two parameters are required.");

    arg1 = args[0];
    arg2 = args[1];

    // if CHECK_EXPRESSION is neither null nor empty, return it.
    // otherwise, return REPLACEMENT_VALUE.
    if ((arg1 != null) && (arg1.length() > 0)) return arg1;

    // Reached for null or empty check values, so ["", "x"] returns "x", while ["a", "x"] returns
    // "a" from the check above.
    return arg2;
  }

}
