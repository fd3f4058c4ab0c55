/*
 * Result handler that only records the affected rows from each result set.
 */
package JalraTor;

import cdata.sql.IResultSet;

class ResultSetCloser extends AbstractResultHandler {
   @Override
   protected void processResults(IResultSet resultSet) throws Exception {
      this.setAffectedRows(resultSet);
   }
}
