/*
 * Callback that receives one ResultRow per call and may throw ConnectorException.
 */
package JalraTor;

public interface ElementVisitor
{
  public void visit(ResultRow row)
    throws ConnectorException;
}
