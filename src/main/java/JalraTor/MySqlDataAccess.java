/*
 * Supplies the MySQL driver class name to the inherited type mapping and loading logic, and
 * creates new instances of itself when the loader asks for one.
 */
package JalraTor;

class MySqlDataAccess extends MySqlTypeMapper {
    public static final String MYSQL_DRIVER_CLASS_NAME = "cdata.jdbc.mysql.MySQLDriver";

    public MySqlDataAccess() {
    }

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.mysql.MySQLDriver";
    }

    @Override
    protected DriverLoader createInstance() {
        return new MySqlDataAccess();
    }
}
