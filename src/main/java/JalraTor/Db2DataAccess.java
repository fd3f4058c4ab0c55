package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

/**
 * DB2 through IBM's JDBC driver; the SQL it writes is Db2Dialect's.
 */
public class Db2DataAccess extends SqlStandardDriver {

    public Db2DataAccess(IDataConnection connection) {
        super(connection);
    }

    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName) && StringUtils3.equalsIgnoreCase(providerName, Db2Dialect.DB2_DRIVER_CLASS);
    }

    @Override
    protected DriverLoader createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
        return new Db2Dialect();
    }

    @Override
    public String getDataAccessName() {
        return "DB2DataAccess";
    }
}
