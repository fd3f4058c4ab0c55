package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

/**
 * SQL Server through Microsoft's JDBC driver or jTDS; the SQL it writes is SqlServerDialect's.
 */
public class SqlServerDataAccess2 extends SqlStandardDriver {

    public SqlServerDataAccess2(IDataConnection connection) {
        super(connection);
    }

    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName)
                && (StringUtils3.equalsIgnoreCase(providerName, SqlServerDialect.DRIVER_CLASS_NAME)
                || StringUtils3.equalsIgnoreCase(providerName, JtdsDriverInfo.DRIVER_CLASS_NAME));
    }

    @Override
    protected DriverLoader createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
        return StringUtils3.equalsIgnoreCase(providerName, JtdsDriverInfo.DRIVER_CLASS_NAME) ? new JtdsDriverInfo() : new SqlServerDialect();
    }

    @Override
    public String getDataAccessName() {
        return "SQLServerDataAccess";
    }
}
