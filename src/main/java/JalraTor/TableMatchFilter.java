package JalraTor;

import cdata.sql.ITableMatch;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

/**
 * Matches the tables of one query block: nested queries count as one table each and are not
 * descended into. A nested join is either kept as one table or, for callers that want the real
 * tables inside it, opened up into its member tables.
 */
final class TableMatchFilter implements ITableMatch {
  private final boolean keepNestedJoins;

  public TableMatchFilter(boolean keepNestedJoins) {
    this.keepNestedJoins = keepNestedJoins;
  }

  @Override
  public SqlTable create(SqlTable reference, TablePartType type) {
    return reference;
  }

  @Override
  public boolean accept(SqlTable reference, TablePartType type) {
    if (type == TablePartType.NestedJoin)
      return keepNestedJoins;
    return true;
  }

  @Override
  public boolean unwind(SqlTable matchTable, TablePartType type) {
    if (type == TablePartType.NestedJoin)
      return !keepNestedJoins;
    return false;
  }
}
