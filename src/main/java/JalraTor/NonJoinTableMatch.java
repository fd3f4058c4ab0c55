/*
 * Table matcher that accepts every table part except join parts and rebuilds a matched table as a
 * new SqlTable carrying only catalog, schema, name and alias.
 */
package JalraTor;

import cdata.sql.ITableMatch;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

final class NonJoinTableMatch implements ITableMatch {
  @Override
  public SqlTable create(SqlTable table, TablePartType type) {
    return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).build();        
  }

  @Override
  public boolean accept(SqlTable table, TablePartType type) {
    return type != TablePartType.JoinPart;
  }

  @Override
  public boolean unwind(SqlTable table, TablePartType type) {
    return true;
  }
  
}
