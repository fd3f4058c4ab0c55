/*
 * Formatter that returns its single argument in uppercase; describe supplies the XML info block.
 */
package JalraTor;

public class UpperFunction extends NamespaceFormatter implements SqlNameMapper
  {
  @Override
  public String describe()
    {
    return("<rsb:info title='UPPER ( character_expression )' desc='Returns the character expression with lowercase character data converted to uppercase.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='character_expression' desc='The character expression.' required='true' /><output desc='The string in uppercase.'/></rsb:info>");
    }
  
    
  @Override
  public String format3(String[] values) throws ConnectorException
    {
    // Exactly one argument is required, so extra arguments are rejected, not ignored.
    if (values.length != 1)
      {
      throw ErrorFactory4.create("upper", "You must set one parameter.");
      }
    
    // A null argument passes through as null; toUpperCase uses the default locale.
    return(values[0] == null ? null : values[0].toUpperCase());
    }
  }
