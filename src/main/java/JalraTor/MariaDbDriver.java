/*
 * Supplies the MariaDB JDBC driver class name and creates fresh instances of itself for the MySQL
 * type mapper.
 */
package JalraTor;

class MariaDbDriver extends MySqlTypeMapper {
    
    public static final String DRIVER_CLASS_NAME5 = "cdata.jdbc.mariadb.MariaDBDriver";
    
    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME5;
    }
    
    @Override
    protected DriverLoader createInstance() {
        return new MariaDbDriver();
    }

}
