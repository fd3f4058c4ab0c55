/*
 * Contract to log text, enable per request context, and describe operations.
 */
package JalraTor;

interface Handler
{
  public void log(String text);
  public void setEnabled(RequestContext ctx, boolean value) throws ConnectorException;
  public Operation describe(RequestContext op) throws ConnectorException;
}
