/*
 * Provides MariaDB data access on top of the JDBC base class. The constructor loads the MariaDB
 * driver class and wraps it in a MySqlDataContext, which becomes this object's parent. Query
 * modification is then handed to that context. The class also switches on explicit joins and
 * DISTINCT in the inherited schema capabilities, and decides which SQL type names count as local
 * date-time values.
 */
package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

public class CDataMariaDBAccess extends JdbcDataAccess {
    private MySqlDataContext driver2;

    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.mariadb.MariaDBConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.mariadb.MariaDBDriver";

    public CDataMariaDBAccess(IDataConnection connection) {
        super(connection);

        // A failure to load the driver is rethrown as an unchecked RuntimeException wrapping the
        // cause, so construction fails rather than leaving driver2 unset.
        if (driver2 == null) {
            DriverLoader driver;
            try {
                String className = DRIVER_CLASS_NAME;
                driver = DriverLoader.load(className);
            } catch (Exception ex) {
                throw new RuntimeException("[MariaDB] Creating CDATAMariaDBDataAccess is failed.", ex);
            }

            driver2 = new MySqlDataContext(connection, "MariaDB", driver);
            // createQueryModifier below reads driver2, so it depends on the context being created
            // and set as parent here.
            setParent(driver2);
        }
    }

    @Override
    public String getDisplayName() {
        return "CDATAMariaDBDataAccess";
    }

    @Override
    public String getDataAccessName() {
        return "MariaDB";
    }

    @Override
    protected DriverLoader createDriver(String driverName, String url, HashMap<String, String> connectionParameters) throws Exception {
        return DriverLoader.load(DRIVER_CLASS_NAME);
    }

    @Override
    protected DataAccessHelper createQueryModifier() {
        return driver2.createQueryModifier();
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> connectionParameters) throws Exception {
        // Connection strings are not built by this class; every call gets a ConnectorException.
        throw new ConnectorException("MariaDB", "The CDatMariaDB could not invoked this method.");
    }

    @Override
    public ParseSettings getSchemaModel() {
        // The inherited model is stored in the capabilities field before the two flags are set, so
        // the field and the returned value are the same object.
        capabilities = super.getSchemaModel();
        capabilities.explicitJoin = true;
        capabilities.distinct = true;
        return capabilities;
    }

    public static boolean isMariaDbUrl(String url) {
        // True when the URL contains mariadb or the driver class name as checked by containsText;
        // a null or empty URL gives false.
        return !StringUtils3.isNullOrEmpty(url) && (StringUtils3.containsText(url, "mariadb") || StringUtils3.containsText(url, "cdata.jdbc.mariadb.MariaDBDriver"));
    }

    @Override
    protected boolean isLocalDateTimeType(String sqlTypeName) {
        // With native data types on, only DATETIME is a local date-time type; otherwise every type
        // name is treated as one.
        if (supportsNativeDataType)
            return StringUtils3.equalsText(sqlTypeName, "DATETIME");

        return true;
    }
}
