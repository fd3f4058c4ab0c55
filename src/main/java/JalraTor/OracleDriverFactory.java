/*
 * Names the Oracle JDBC driver class for this dialect, and createInstance returns a new instance
 * of this same class.
 */
package JalraTor;

class OracleDriverFactory extends OracleSqlDialect {

    /**
     * The driver classname.
     */
    public static final String DRIVER_CLASS_NAME = "oracle.jdbc.driver.OracleDriver";

    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    protected DriverLoader createInstance() {
        return new OracleDriverFactory();
    }

}
