/*
 * Configures a SqlBuilder with a MySQLDialect and its own clone of the MySQL rebuild options;
 * clone constructs a fresh builder configured the same way.
 */
package JalraTor;

import cdata.sql.MySQLDialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;

class MySQLSqlBuilder extends SqlBuilder
{

  public MySQLSqlBuilder()
  {
    super(new MySQLDialect());
    setBuildOptions(RebuildOptions.MySQL.clone());
  }

  /**
   * Returns the name of the SQL dialect.
   */
  @Override
  public String getDialect()
  {
    return "MySQL";
  }

  @Override
  public SqlBuilder clone()
  {
    return new MySQLSqlBuilder();
  }

}
