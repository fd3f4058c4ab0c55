package JalraTor;

import cdata.sql.IDataConnection;

/**
 * Data access for the CData Sybase driver.
 */
public class ConnectorDataAccess extends BaseConnector {
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.sybase.SybaseConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.sybase.SybaseDriver";

    public ConnectorDataAccess(IDataConnection connection) {
        super(connection);
    }

    /**
     * Accepts either the short name or the driver class name, case-insensitively; null or empty
     * gives false.
     */
    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName)
                && (StringUtils3.equalsIgnoreCase(providerName, "Sybase") || StringUtils3.equalsIgnoreCase(providerName, DRIVER_CLASS_NAME));
    }

    @Override
    public String getDataAccessName() {
        return "Sybase";
    }

    @Override
    public String getDisplayName() {
        return CDATA_SYBASE_DATA_ACCESS;
    }
}
