/*
 * Adapts a CSV data access object to the JDBC-style connection base class. The constructor builds
 * a CsvDataAccess2 delegate from the option table and an optional file path. Metadata, statement,
 * transaction and connection calls go straight to that delegate. Writing a result set goes through
 * an InsertBatchExecutor that is created on first use and then kept. Options, connection-string
 * building, driver and query-modifier creation, and value conversion return null here.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * 委托给CSV数据访问实现的连接。
 *
 */
public class CsvDataConnection extends JdbcDataAccess {
    /**
     * Option key names; of these, only CSV_FILE_PATH is read in this class, by the constructor.
     */
    public static final String PREFERRED_DATE_FORMATS = "preferreddateformats";
    public static final String FILENAME = "filename";
    public static final String CSV_FILE_PATH = "csv_filePath";
    public static final String CONNECTION = "_connection";
    public static final String DELIMITER = "delimiter";
    public static final String OUTPUT_BOM = "outputbom";
    /**
     * Target of every forwarded call; it is assigned once in the constructor and never replaced,
     * though setFilePath changes its file name.
     */
    private CsvDataAccess2 delegate;
    /**
     * Null until the first writeResultSet call creates it; later writes reuse the same instance.
     */
    private AlterHelper resultMapper;

    /**
     * True only for a non-empty name equal, ignoring case, to the value getDefaultSchema returns.
     * For example, "csvrealdbdataaccess" matches, but "CSV" (the getDataAccessName value) does
     * not.
     */
    public static boolean isCsvDataAccess(String name) {
        return !StringUtils3.isNullOrEmpty(name) && StringUtils3.equalsIgnoreCase(name, "CSVRealDbDataAccess");
    }


    /**
     * The supplied connection goes to the base class, while the CSV delegate gets its own
     * connection built from the options table. The file name is set only when the csv_filePath key
     * is present; otherwise setFilePath can supply it later.
     */
    public CsvDataConnection(IDataConnection dataAccess, Hashtable options) {

        super(dataAccess);

        CsvDataAccess2 csv = new CsvDataAccess2(null);

        csv.setConnection(new PropertyTableConnection(options, null));

        if (options.containsKey(CSV_FILE_PATH)) {
            csv.setFilename((String) options.get(CSV_FILE_PATH));
        }

        this.delegate = csv;
    }

    /**
     * Overrides any file name the constructor took from csv_filePath.
     */
    public void setFilePath(String filePath) {
        delegate.setFilename(filePath);
    }

    @Override
    public Hashtable getOptions() {
        return null;
    }

    @Override
    protected boolean isLocalDateTimeType(String name) {
        return false;
    }

    /**
     * Builds new settings on each call, with CREATE, DROP, ALTER, INSERT and BULKINSERT listed as
     * excluded columns, so changes by one caller do not reach later calls.
     */
    @Override
    public ParseSettings getSchemaModel() {
        ParseSettings settings = new ParseSettings();
        settings.excludedColumns = new String[]{"CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT"};
        return settings;
    }


    @Override
    public String getDefaultSchema() {
        return "CSVRealDbDataAccess";
    }

    /**
     * From here through cancelQuery, each method forwards its arguments to the delegate unchanged
     * and returns its result. getColumns is the one exception: it drops the column-name filter.
     */
    @Override
    public IDataAccess getNext() throws Exception {
        return delegate.getNext();
    }

    @Override
    public int getIsolationLevel() throws Exception {
        return delegate.getIsolationLevel();
    }

    /**
     * 获取当前事务自动提交的设置
     */
    @Override
    public boolean getAutoCommit() throws Exception {
        return delegate.getAutoCommit();
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        return delegate.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        return delegate.getSchemas(catalog);
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String tableName, String[] tableTypes) throws Exception {
        return delegate.getTables(catalog, schema, tableName, tableTypes);
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String tableName, String columnName) throws Exception {
        // 列名不传给CSV实现，总是返回表的全部字段。
        return delegate.getColumns(catalog, schema, tableName, null);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String tableName, int keyLevel) throws Exception {
        return delegate.getForeignKeys(catalog, schema, tableName, keyLevel);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String tableName) throws Exception {
        return delegate.getPrimaryKeys(catalog, schema, tableName);
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String tableName) throws Exception {
        return delegate.getIndexes(catalog, schema, tableName);
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schema, String procedureName) throws Exception {
        return delegate.getProcedures(catalog, schema, procedureName);
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedureName) throws Exception {
        return delegate.getProcedureParameters(catalog, schema, procedureName);
    }

    @Override
    public SpInfo[] getFunctions(String catalog, String schema, String procedureName) throws Exception {
        return delegate.getFunctions(catalog, schema, procedureName);
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String procedureName) throws Exception {
        return delegate.getFunctionParameters(catalog, schema, procedureName);
    }


    @Override
    public IDataStatement createStatement(SQLQuery query) throws Exception {
        return delegate.createStatement(query);
    }

    @Override
    public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
        return delegate.prepareQuery(statement);
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int maxRows) throws Exception {
        return delegate.executeQuery(statement, parameters, maxRows);
    }

    @Override
    public void testConnection() throws Exception {
        delegate.testConnection();
    }

    /**
     * This name differs from getDefaultSchema's value, and isCsvDataAccess matches only the
     * latter.
     */
    @Override
    public String getDataAccessName() {
        return "CSV";

    }

    /**
     * The connection-string, driver and query-modifier hooks of the base class return null here,
     * because this class routes its work through the delegate instead of a driver.
     */
    @Override
    protected String buildConnectionString(HashMap<String, String> hashMap) throws Exception {
        return null;
    }

    @Override
    protected DriverLoader createDriver(String providerName, String driverClass, HashMap<String, String> map) throws Exception {
        return null;
    }

    @Override
    protected DataAccessHelper createQueryModifier() {
        return null;
    }

    @Override
    public void connect() throws Exception {
        delegate.connect();
    }

    @Override
    public void disconnect() throws Exception {
        delegate.disconnect();

    }

    @Override
    public void reset() throws Exception {
        delegate.reset();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        delegate.setAutoCommit(autoCommit);
    }

    @Override
    public void beginTransaction() throws Exception {
        delegate.beginTransaction();
    }

    @Override
    public void commitTransaction() throws Exception {
        delegate.commitTransaction();
    }

    @Override
    public void rollbackTransaction() throws Exception {
        delegate.rollbackTransaction();
    }


    @Override
    public void setIsolationLevel(int isolationLevel) throws Exception {
        delegate.setIsolationLevel(isolationLevel);
    }


    @Override
    public void cancelQuery(IDataStatement statement) throws Exception {
        delegate.cancelQuery(statement);
    }

    /**
     * The first call creates an InsertBatchExecutor bound to this connection, and every later call
     * reuses it. The write options argument is passed on untouched.
     */
    @Override
    public BatchResult writeResultSet(IResultSet table, SqlTable sqlTable, WriteOptions oracleDbAccess) throws Exception {

        if (this.resultMapper == null) {
            resultMapper = new InsertBatchExecutor(this);
        }
        return this.resultMapper.writeResultSet(table, sqlTable, oracleDbAccess);
    }

    @Override
    public Object convertValue(Object value, int containerType, int sqlCType) throws Exception {
        return null;
    }
}
