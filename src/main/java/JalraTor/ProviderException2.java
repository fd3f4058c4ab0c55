/*
 * ConnectorException subtype that only passes its type, message and cause to the parent
 * constructor.
 */
package JalraTor;

public class ProviderException2 extends ConnectorException {

  public ProviderException2(String type, String message, Throwable cause){
    super(type, message, cause);
  }
}
