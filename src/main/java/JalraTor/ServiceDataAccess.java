package JalraTor;

import cdata.sql.IDataConnection;

/**
 * Data access for the CData Azure Synapse driver.
 */
public class ServiceDataAccess extends BaseConnector {
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.azuresynapse.AzureSynapseConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.azuresynapse.AzureSynapseDriver";

    public ServiceDataAccess(IDataConnection connection) {
        super(connection);
    }

    /**
     * Accepts either the short name or the driver class name, case-insensitively; null or empty
     * gives false.
     */
    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName)
                && (StringUtils3.equalsIgnoreCase(providerName, "AzureSynapse") || StringUtils3.equalsIgnoreCase(providerName, DRIVER_CLASS_NAME));
    }

    @Override
    public String getDataAccessName() {
        return "AzureSynapse";
    }

    @Override
    public String getDisplayName() {
        return CDATA_SYNAPSE_DATA_ACCESS;
    }
}
