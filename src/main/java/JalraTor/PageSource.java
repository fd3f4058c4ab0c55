package JalraTor;

/**
 * Source of pages: prepare, fetch and batch tasks, then close.
 */
public abstract interface PageSource
{
  public abstract void prepare(int paramInt, String[] paramArrayOfString)
    throws SqlException;

  public abstract PageTask getResult()
    throws SqlException;

  public abstract void setResult(PageTask paramPageTask)
    throws SqlException;

  /**
   * Check hasNext before calling fetch.
   */
  public abstract Page fetch(int paramInt)
    throws SqlException;

  public abstract boolean hasNext()
    throws SqlException;

  public abstract void addBatch(PageTask paramPageTask)
    throws SqlException;

  public abstract void close()
    throws SqlException;
}
