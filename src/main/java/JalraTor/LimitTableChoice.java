/*
 * Holds two SqlTable references, set once at construction and read back as the left and the right
 * table; the class has no setters.
 */
package JalraTor;

import cdata.sql.SqlTable;

class LimitTableChoice {
  private SqlTable first;
  private SqlTable second;
  
  public LimitTableChoice(SqlTable first, SqlTable second) {
    this.first = first;
    this.second = second;
  }
  
  public SqlTable getLeftTable() {
    return first;
  }
  
  public SqlTable getRightTable() {
    return second;
  }
}
