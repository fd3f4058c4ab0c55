/*
 * SQL-style UNICODE formatter that returns the numeric code of the first character of its single
 * argument as a decimal string.
 */
package JalraTor;

public class UnicodeFunction extends NamespaceFormatter implements SqlNameMapper
{
  @Override
  public String describe()
  {
    return
     "<rsb:info "
   + "title='UNICODE(ncharacter_expression)' "
   + "desc='Returns the integer value defined by the Unicode standard of the first character of the input expression.'>"
   + "<ns prefix=SqlString     "
   + "    name=http://www.formatters.example/formatters/string"
   + " />"
   + "<input name='ncharacter_expression' desc='The Unicode character expression.' req=true/>"
   + "<output desc='The integer code as defined by the Unicode standard of the first character.' xs:type='int'/>"
   + "</rsb:info>"
   ;
  }

  @Override
  public String format3(String[] args)
    throws ConnectorException
  {
    // Zero arguments or more than one throws.
    if (args.length != 1)
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set one parameter.");
    // Null or empty input gives "0"; otherwise "Abc", for example, yields "65", since only
    // charAt(0) is read.
    return args[0] == null || args[0].isEmpty() ? "0" : ((int) args[0].charAt(0) + ""); // UTF-16 code unit of the first character
  }
}
