package JalraTor;

import cdata.sql.ITableMatch;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

/**
 * A table matcher that accepts and unwinds every table, and creates a new SqlTable with the same
 * catalog, schema, name and alias whatever the part type.
 */
public final class TableCopier implements ITableMatch {
  @Override
  public SqlTable create(SqlTable table, TablePartType type) {
    return 
      SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).build();
  }
  
  @Override
  public boolean accept(SqlTable table, TablePartType type) {
    return true;
  }
  
  @Override
  public boolean unwind(SqlTable table, TablePartType type) {
    return true;
  }
}
