package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

/**
 * Informix through IBM's Informix JDBC driver, with the standard SQL of SqlStandardDriver.
 */
public class InformixDataAccess extends SqlStandardDriver {
    public static final String DRIVER_CLASS_NAME = "com.informix.jdbc.IfxDriver";

    public InformixDataAccess(IDataConnection connection) {
        super(connection);
    }

    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName)
                && (StringUtils3.equalsIgnoreCase(providerName, "Informix") || StringUtils3.equalsIgnoreCase(providerName, DRIVER_CLASS_NAME));
    }

    @Override
    protected DriverLoader createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
        return DriverLoader.load(DRIVER_CLASS_NAME);
    }

    @Override
    public String getDataAccessName() {
        return "Informix";
    }

    @Override
    public String getDisplayName() {
        return INFORMIX_DATA_ACCESS;
    }
}
