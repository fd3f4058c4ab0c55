/*
 * Binds a change-data-capture source configuration to the AlloyDB driver. The constructor hands
 * the data connection to the base class, createDriver and getDataAccessName both resolve to the
 * same fixed driver class name, and matchesAlloyDb tells callers whether a source string belongs
 * to this configuration.
 */
package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

public class AlloyDbDriverAccess extends CdcSourceConfig {
    public static final String connectionClassName = "cdata.jdbc.alloydb.AlloyDBConnection";

    public static final String driverClassName = "cdata.jdbc.alloydb.AlloyDBDriver";

    public AlloyDbDriverAccess(IDataConnection plugin) {
        super(plugin);
    }

    /**
     * The driver, jar and sourcetype arguments are not consulted; the fixed driver class name is
     * loaded every time.
     */
    @Override
    protected DriverLoader createDriver(String driver, String jar, HashMap<String, String> sourcetype) throws Exception {
        return DriverLoader.load("cdata.jdbc.alloydb.AlloyDBDriver");
    }

    @Override
    public String getDataAccessName() {
        return "cdata.jdbc.alloydb.AlloyDBDriver";
    }

    /**
     * Matching ignores case, so a source such as "jdbc:AlloyDB:..." matches; a null or empty
     * source returns false before any substring test runs.
     */
    public static boolean matchesAlloyDb(String source) {
        return (!StringUtils3.isNullOrEmpty(source) && (
                StringUtils3.containsIgnoreCase(source, "alloydb") || StringUtils3.containsIgnoreCase(source, "cdata.jdbc.alloydb.AlloyDBDriver")));
    }

    @Override
    public String getDefaultSchema() {
        return "CDATAAlloyDBDataAccess";
    }
}
