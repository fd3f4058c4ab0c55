package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * How a column differs between the cache and the source: flags holds one bit for each difference
 * found (4 a renamed column).
 */
class ColumnChange {
  public ColumnInfo cachedColumn;
  public ColumnInfo sourceColumn;
  public int flags;

  public ColumnChange(ColumnInfo cachedColumn, ColumnInfo sourceColumn, int flags) {
    this.cachedColumn = cachedColumn;
    this.sourceColumn = sourceColumn;
    this.flags = flags;
  }

  public boolean hasFlag(int flag) {
    return (this.flags & flag) != 0;
  }
}
