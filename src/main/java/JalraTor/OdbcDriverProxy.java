/*
 * Supplies the JDBC-ODBC bridge class name to the inherited ODBC dialect and builds new instances
 * of itself.
 */
package JalraTor;

class OdbcDriverProxy extends OdbcSqlDialect {
    public static final String DRIVER_CLASS_NAME3 = "sun.jdbc.odbc.JdbcOdbcDriver";

    @Override
    public String getDriverClassName() {
        return "sun.jdbc.odbc.JdbcOdbcDriver";
    }

    @Override
    protected DriverLoader createInstance() {
        return new OdbcDriverProxy();
    }
}
