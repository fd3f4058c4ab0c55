/*
 * Formats a SPACE call. describe supplies the descriptor markup, and format3 turns its single
 * argument into that many space characters.
 */
package JalraTor;

public class SpaceFunction2 extends NamespaceFormatter implements SqlNameMapper {
  @Override
  public String describe() {
    return "<rsb:info title=\'SPACE(repeatcount)\' desc=\'Returns the string that consists of repeated spaces.\'>" + 
      "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='repeatcount' desc='The number of spaces.' required='true' /><output desc='The string of spaces.'/>" + 
      "</rsb:info>";
  }

  @Override
  public String format3(String [] args) throws ConnectorException {
    if (args.length != 1) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set one parameter.");
    }
    
    String s = args[0];
    
    if (s == null) return "";

    int length = 0;
    
    // A value that is not an integer leaves length at 0, so the result is empty. A negative count
    // also gives an empty string, while "3" gives three spaces.
    try {
      length = Integer.parseInt(s);
    } catch (Exception e) {}

    String result = "";

    while (length > 0) {
      result = result + ' ';
      --length;
    }

    return result;
  }
}
