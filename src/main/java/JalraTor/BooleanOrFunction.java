/*
 * Formatter that returns "true" when either the input text or its first argument parses as a true
 * boolean, and "false" otherwise.
 */
package JalraTor;

public class BooleanOrFunction extends AttributeFormatter2 implements SqlNameMapper {
  @Override
  public String describe() {
    return
      "<rsb:info title='[rss:attr | or(value)]' desc='Returns the OR of two values.  The values provided on each side must be 1/0, yes/no or true/false.'>" + 
      "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />" +
      "<input name='value' desc='The boolean value to compare by.' required='true' />" + 
      "<output desc='The binary OR of the two inputs.'/>" + 
      "</rsb:info>";

  }

  @Override
  public String formatSingle(String inputText, String[] args) throws ConnectorException {
    // At least one argument is required; only args[0] is read and any further arguments are
    // ignored.
    if (args.length < 1) {
      throw new ConnectorException(StringUtils3.getSourceName(this), "You must provide at least one parameter.");
    }


      // A parse failure is swallowed, so a value that cannot be parsed counts as false rather than
      // raising an error.
      try{
          if( StringUtils3.parseBoolean(inputText,false) ) return "true";
      }catch(Exception e){}

      try{
          if( StringUtils3.parseBoolean(args[0],false) ) return "true";
      }catch(Exception e1){}

      return "false";

  }
}
