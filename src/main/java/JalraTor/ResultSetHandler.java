package JalraTor;

import cdata.sql.IResultSet;

/**
 * <p> Command to handle result set data.</p>
 */
class ResultSetHandler extends AbstractResultHandler
{
  /**
   * Override handle result set to get rows.
   *
   * @param source data result set.
   * @throws Exception
   */
  @Override
  protected void processResults(IResultSet source)
      throws Exception
  {
      this.fillRows(source);
  }
}
