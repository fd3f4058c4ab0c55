/*
 * Handles a result set only by recording its affected-row count through setAffectedRows.
 */
package JalraTor;

import cdata.sql.IResultSet;

class BufferedResultSetHandler extends AbstractResultHandler {
  @Override
  protected void processResults(IResultSet resultSet) throws Exception {
    setAffectedRows(resultSet);
  }
}
