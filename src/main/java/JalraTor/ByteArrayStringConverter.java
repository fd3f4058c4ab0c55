/*
 * Turns a byte array into a string prefixed with 0x through the default DataTypeConverter; null
 * passes through as null, and any other type or a conversion failure raises a ConnectorException
 * tagged NumberValueCast.
 */
package JalraTor;

class ByteArrayStringConverter implements Invocable
{
  @Override
  public Object invoke (Object obj, WriteOptions handler) throws Exception {
    Object number = obj;
    if (number == null) {
      return null;
    } else {
      if (number instanceof byte[]) {
        // returns in hex format
        try {
          return ("0x"+DataTypeConverter.defaultInstance.convertToString (number));
        } catch (Exception ex) {
          throw new ConnectorException ("NumberValueCast", ex.getMessage ());
        }
      } else {
        throw new ConnectorException ("NumberValueCast", "Could not cast the value to string with \"" + number.getClass ().getName () + "\".");
      }
    }
  }
}
