/*
 * Connector for the Dynamics365 source, built on BaseConnector. It names its driver and connection
 * classes and recognises either name as a key value. It reports no local date-time types. After
 * the base connection opens, it stores the schema model in the inherited capabilities and enables
 * it.
 */
package JalraTor;

import cdata.sql.IDataConnection;

public class Dynamics365DataAccess extends BaseConnector {
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.dynamics365.Dynamics365Connection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.dynamics365.Dynamics365Driver";

    public Dynamics365DataAccess(IDataConnection connection) {
        super(connection);
    }

    @Override
    public String getDataAccessName() {
        return "Dynamics365";
    }

    @Override
    protected boolean isLocalDateTimeType(String typeName) {
        return false;
    }

    @Override
    protected void openConnection(boolean flag) throws Exception {
        super.openConnection(flag);
        // Runs only after the base open has completed, storing the schema model in the inherited
        // capabilities field and switching it on.
        this.getBatchManager();
    }

    /**
     * Accepts the connector name or the driver class name, ignoring case; an empty value is
     * rejected first.
     */
    public static boolean parseKeyProperties(String value) {
        return !StringUtils3.isEmpty(value) && (StringUtils3.equalsIgnoreCase(value, "Dynamics365") || StringUtils3.equalsIgnoreCase(value, "cdata.jdbc.dynamics365.Dynamics365Driver"));
    }

    private void getBatchManager() {
        capabilities = this.getSchemaModel();
        capabilities.enabled = true;
    }

    @Override
    public String getDefaultSchema() {
        // A fixed default schema name is used, whatever the connection settings are.
        return "CDATADynamics365DataAccess";
    }
}
