/*
 * Formatter that substitutes a value for a missing attribute: a null attribute gives the first
 * argument or an empty string, and a present one gives the second argument or itself.
 */
package JalraTor;

public class DefFunction extends AttributeFormatter implements SqlNameMapper {

    @Override
    public String describe() {
       return "<rsb:info title='[rss:attr | def([notexists][, exists])]' " + 
              "desc='Checks for the existence of an attribute and returns the specified parameter value " +
              "if it does not.'>"

    	    + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"

            + "<input name='notexists'    desc='The optional value to return if the attribute value does not exist.' default=''/>"
    	      + "<input name='exists' desc='The optional value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/>"

            + "<output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/>"
            + "</rsb:info>";
    }

    @Override
    public String formatValue(String value, String[] args) throws ConnectorException {
       // With args x and y, a null value gives x and a value a gives y; with only x, a gives a.
       String defaultValue = args.length < 2 ? value : args[1];
       if( value == null )
           defaultValue = args.length < 1 ? "" : args[0];
       return defaultValue;
    }

}
