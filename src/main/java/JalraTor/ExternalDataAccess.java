package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

/**
 * PostgreSQL through the official PostgreSQL JDBC driver; the SQL and metadata are
 * CdcSourceConfig's.
 */
public class ExternalDataAccess extends CdcSourceConfig {
    public static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

    public ExternalDataAccess(IDataConnection connection) {
        super(connection);
    }

    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName) && StringUtils3.equalsIgnoreCase(providerName, DRIVER_CLASS_NAME);
    }

    @Override
    protected DriverLoader createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
        return DriverLoader.load(DRIVER_CLASS_NAME);
    }

    @Override
    public String getDisplayName() {
        return OFFICIAL_POSTGRESQL_DATA_ACCESS;
    }
}
