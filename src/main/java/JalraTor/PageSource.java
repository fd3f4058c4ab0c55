/*
 * Declares a paged source: prepare with a page count and partition ids, fetch a page within a
 * millisecond timeout, check for more, get, set or batch writable pages, and close.
 */
package JalraTor;

public abstract interface PageSource
{
  public abstract void prepare(int pagesToFetch, String[] partitionIds)
    throws ConnectorException;

  public abstract WritablePage getResult()
    throws ConnectorException;

  public abstract void setResult(WritablePage buffer)
    throws ConnectorException;

  public abstract Page fetch(int timeoutInMilliSeconds)
    throws ConnectorException;

  public abstract boolean hasNext()
    throws ConnectorException;

  public abstract void addBatch(WritablePage buffer)
    throws ConnectorException;

  public abstract void close()
    throws ConnectorException;
}
