/*
 * Supplies the MariaDB JDBC driver class name and, through the factory hook, creates fresh
 * instances of itself.
 */
package JalraTor;

class MariaDbDriver2
  extends MySqlTypeMapper
{
  public static final String DRIVER_CLASS_NAME6 = "org.mariadb.jdbc.Driver";
  
  @Override
  public String getDriverClassName()
  {
    return "org.mariadb.jdbc.Driver";
  }
  
  @Override
  protected DriverLoader createInstance()
  {
    return new MariaDbDriver2();
  }
}
