/*
 * Implements an and(value) formatter that returns "true" only when both the input value and its
 * first parameter read as true, and "false" otherwise. describe supplies the help markup for it.
 */
package JalraTor;

/** 
 * Returns the AND of two values.  The values provided on each side must be 1/0, yes/no or true/false.
 * Alias <code>and(value)</code><br/>
 */
public class AndFunction extends AttributeFormatter2 implements SqlNameMapper {

  @Override
  public String describe() {
    String retVal = "<rsb:info title='[rss:attr | and(value)]' " +
                  "desc='Returns the AND of two values.  The values provided on each side must be 1/0, yes/no or true/false.'>" +
                  "<ns prefix=Math" +
                  "             name=http://www.formatters.example/formatters/math /><input name='value' " +
                  "desc='The boolean value to compare by.' " +
                  "required='true' /><output desc='The binary AND of the two inputs.'/>" +
                  "</rsb:info>";

    return retVal;
  }

  @Override
  public String formatSingle(java.lang.String val, java.lang.String[] parameters) throws ConnectorException {
    // Only a missing parameter is an error, and any parameters after the first are ignored.
    if (parameters.length < 1)
      throw new ConnectorException(StringUtils3.getName(this), "You must provide one parameter.");

    try {
      // The input is checked first, so a false input gives "false" without reading the parameter.
      // An exception while parsing either side also gives "false" rather than an error.
      if (!StringUtils3.toBoolean(val, false))
        return "false";
    }
    catch(Exception ex) {
      return "false";
    }

    try {
      if (StringUtils3.toBoolean(parameters[0], false))
        return "true";
      else
        return "false";
    }
    catch(Exception ex) {
      return "false";
    }      
  }



}
