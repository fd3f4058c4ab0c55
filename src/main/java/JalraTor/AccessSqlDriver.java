package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

/**
 * Microsoft Access through the JDBC-ODBC bridge driver; the SQL it writes is OdbcSqlDialect's
 * (Access types, bracket quoting, no LIMIT).
 */
public class AccessSqlDriver extends SqlStandardDriver {

    public AccessSqlDriver(IDataConnection connection) {
        super(connection);
    }

    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName) && StringUtils3.equalsIgnoreCase(providerName, OdbcSqlDialect.DRIVER_CLASS_NAME);
    }

    @Override
    protected DriverLoader createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
        return new OdbcSqlDialect();
    }

    @Override
    public String getDataAccessName() {
        return "AccessDataAccess";
    }
}
