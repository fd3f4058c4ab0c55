/*
 * A one-argument string function that returns its input reversed; describe supplies the usage
 * markup, and format3 enforces the argument count and does the work.
 */
package JalraTor;

public class ReverseFunction extends NamespaceFormatter implements SqlNameMapper {
	  @Override
	  public String describe()
	  {
	    String sDesc = "<rsb:info title='REVERSE ( string_expression )' desc='Returns the reverse order of the string expression.'>";
	    sDesc = sDesc + "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />";
	    sDesc = sDesc + "<input name='string_expression' desc='The string.' required='true' />";
	    sDesc = sDesc + "<output desc='The reversed string.'/>";
	    sDesc = sDesc + "</rsb:info>";
	    return sDesc;
	  }

	  @Override
	  public String format3(String[] params)
	    throws ConnectorException
	  {
	    if (params.length != 1)
	    {
	      throw ErrorFactory4.create("reverse", "You must set one parameter.", new Object[0]);
	    }
	    // A null argument yields null rather than an error, so nulls pass through.
	    if (params[0] == null) {
	      return null;
	    }
	    // StringBuffer.reverse keeps surrogate pairs together, so 'abc' becomes 'cba' without
	    // splitting supplementary characters.
	    return new StringBuffer(params[0]).reverse().toString();
	  }

}
