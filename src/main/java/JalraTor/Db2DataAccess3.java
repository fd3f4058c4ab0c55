package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

/**
 * DB2 through the CData DB2 driver, with Db2Driver's SQL; the variant is DB2 for i through
 * the AS400 driver.
 */
public class Db2DataAccess3 extends SqlStandardDriver {
    public static final String AS400_DRIVER_CLASS = "com.ibm.as400.access.AS400JDBCDriver";

    private final boolean variant;

    public Db2DataAccess3(IDataConnection connection) {
        this(connection, false);
    }

    public Db2DataAccess3(IDataConnection connection, boolean variant) {
        super(connection);
        this.variant = variant;
    }

    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName) && StringUtils3.equalsIgnoreCase(providerName, Db2Driver.DRIVER_CLASS_NAME);
    }

    public static boolean isVariantProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName) && StringUtils3.equalsIgnoreCase(providerName, AS400_DRIVER_CLASS);
    }

    @Override
    protected DriverLoader createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
        return this.variant ? DriverLoader.load(AS400_DRIVER_CLASS) : new Db2Driver();
    }

    @Override
    public String getDataAccessName() {
        return this.variant ? "DB2iDataAccess" : "DB2DataAccess";
    }
}
