/*
 * Result set that carries only a count of affected rows, fixed at construction.
 */
package JalraTor;

import cdata.sql.ResultSetBase;

class AffectedRowsResult extends ResultSetBase {

  private int rowsAffected = 0;

  public AffectedRowsResult(int rowsAffected) {
    this.rowsAffected = rowsAffected;
  }

  /**
   * Returns the count given to the constructor.
   */
  public int getRowsAffected() throws Exception {
    return this.rowsAffected;
  }
}
