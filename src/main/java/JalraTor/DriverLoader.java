package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Loads a JDBC driver by its class name, opens connections through it, and builds the SQL text
 * that the database behind it understands. Subclasses describe one database each.
 */
public class DriverLoader {
    private String driverClassName;
    private String name;
    private String[] altQueryProcessors;
    private RebuildOptions rebuildOptions;
    private boolean ignoreOutOfRangeValues;

    public DriverLoader() {
    }

    public DriverLoader(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public static DriverLoader load(String driverClassName) {
        return new DriverLoader(driverClassName);
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getDriverName() {
        return getDriverClassName();
    }

    public String getName() {
        return name != null ? name : getDriverClassName();
    }

    /**
     * The setting is the provider name the data access was asked for; it names this driver.
     */
    public void applySetting(String setting) {
        this.name = setting;
    }

    public void setAltQueryProcessors(String[] processors) {
        this.altQueryProcessors = processors;
    }

    /**
     * Loads the driver class, from the provider path when one is given, and connects with it.
     */
    public Connection connect(String connectionString, ProviderPath providerPath, Properties properties)
            throws Exception {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) {
            parent = DriverLoader.class.getClassLoader();
        }
        ClassLoader loader = providerPath != null ? providerPath.getClassLoader(parent) : parent;
        Class<?> driverClass = Class.forName(getDriverClassName(), true, loader);
        Driver driver = (Driver) driverClass.getDeclaredConstructor().newInstance();
        return driver.connect(connectionString, properties == null ? new Properties() : properties);
    }

    /**
     * The dialect the SQL builder writes for; null leaves the builder's standard SQL.
     */
    public Dialect getDialect() {
        return null;
    }

    public RebuildOptions getRebuildOptions() {
        if (rebuildOptions == null) {
            rebuildOptions = new RebuildOptions("\"%s\"", "?", false, true, false, false, false);
        }
        return rebuildOptions;
    }

    public void apply(RebuildOptions options) {
        this.rebuildOptions = options;
    }

    /**
     * A copy of the rebuild options that the caller may change.
     */
    public RebuildOptions createRebuildOptions() throws Exception {
        return getRebuildOptions().clone();
    }

    public String buildSql(SqlParser parser) throws Exception {
        SqlBuilder builder = SqlBuilder.createBuilder(getDialect());
        builder.setBuildOptions(getRebuildOptions());
        return builder.build(parser.getStatement());
    }

    public String quoteIdentifier(String name) {
        return getRebuildOptions().quoteIdentifier(name);
    }

    public String quoteColumnName(String name) {
        return quoteIdentifier(name);
    }

    /**
     * The format of a quoted name, with %s where the name goes.
     */
    public String getNameFormat() {
        String[] quotes = getRebuildOptions().getOpenCloseQuote();
        return quotes[0] + "%s" + quotes[1];
    }

    /**
     * Whether a value the database cannot hold is written as null instead of failing.
     */
    public boolean ignoreOutOfRangeValues() {
        return ignoreOutOfRangeValues;
    }

    public void setIgnoreOutOfRangeValues(boolean ignoreOutOfRangeValues) {
        this.ignoreOutOfRangeValues = ignoreOutOfRangeValues;
    }

    /**
     * The JDBC type that the database stores for the given one; the same type unless a subclass
     * maps it.
     */
    public int mapSqlType(int type) {
        return type;
    }

    /**
     * The value as the database takes it for the given JDBC type; unchanged unless a subclass
     * converts it.
     */
    public Object convertValue(Object value, int type) throws SQLException {
        return value;
    }

    public Object convertParameterValue(Object value, int type) throws SQLException {
        return convertValue(value, type);
    }

    /**
     * The statement that merges the rows of dataSource into tableName, matching on the columns at
     * keyIdx; null when the database has no merge statement.
     */
    public String buildMergeStatement(String tableName, String dataSource, List<String> columnNames, int[] keyIdx)
            throws Exception {
        return null;
    }

    public boolean supportsMerge() throws Exception {
        String probe = buildMergeStatement("dummy", "dummy", new ArrayList<String>(), new int[0]);
        return !StringUtils3.isNullOrEmpty(probe);
    }

    /**
     * The lowest server version that the merge statement needs; null when none is known.
     */
    public String getVersion() throws Exception {
        return null;
    }

    protected DriverLoader createInstance() {
        DriverLoader copy = new DriverLoader(driverClassName);
        copy.name = name;
        copy.altQueryProcessors = altQueryProcessors;
        copy.ignoreOutOfRangeValues = ignoreOutOfRangeValues;
        return copy;
    }
}
