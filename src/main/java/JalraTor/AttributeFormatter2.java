package JalraTor;

/**
 * Base class for attribute formatters; subclasses format one value, and format2 enforces that
 * exactly one value is present.
 */
public abstract class AttributeFormatter2 {
  
  /**
  * Formats a single attribute value.
  * @param attributeValue the attribute value to format
  * @param arguments formatting arguments
  * 
  * @return formatted attribute value
  * @throws ConnectorException
  */
  public abstract String formatSingle(String attributeValue, String[] arguments) throws ConnectorException;
  
  /**
  * Formats a single valued attribute; fails when more than one value or no value is given.
  * @param attributeValues attribute values (exactly one expected)
  * @param arguments formatting arguments
  * 
  * @return formatted attribute value
  * @throws ConnectorException
  */
  public String format2(String[] attributeValues, String[] arguments) throws ConnectorException {
    // Both the checks below and any failure inside formatSingle end up as a ConnectorException
    // carrying only the message text.
    try {
      if (attributeValues.length > 1)
        throw new ConnectorException(StringUtils3.getClassName(this),"This formatter accepts only single valued attributes.");   
      // Passing an empty array or an array whose only element is null is treated as a missing
      // attribute.
      if(attributeValues.length < 1 || attributeValues[0] == null)
        throw new ConnectorException(StringUtils3.getClassName(this),"The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
      return formatSingle(attributeValues[0], arguments);
    }catch (Exception e){
      throw new ConnectorException(StringUtils3.getClassName(this),StringUtils3.getErrorMessage(e));
    }
  }

}
