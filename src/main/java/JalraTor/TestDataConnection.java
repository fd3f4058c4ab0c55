/*
 * Stands in for a JDBC data access layer, serving canned metadata and query results. Instances
 * live in a static registry keyed by lower-cased name, so tests configure columns, tables, keys
 * and results on a shared instance. The code under test then reads them back through the
 * overridden getters and executeQuery. Connection, driver and transaction hooks do nothing, and
 * getColumns, executeQuery and cancelQuery record their arguments through TraceLog.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.HashMap;
import java.util.Hashtable;

public class TestDataConnection extends JdbcDataAccess {
	/**
	 * Keys are lower-cased names, so lookups ignore case; entries stay until getBatchManager
	 * clears the registry.
	 */
	private static Hashtable<String, TestDataConnection> instances = new Hashtable<String, TestDataConnection>();
	private String name;
    public BatchResult result;
	public ColumnInfo[] columns;
	public TableInfo[] tables;
	public PrimaryKeyInfo[] primaryKeys;
	/**
	 * Maps each exact original query text to the result set that executeQuery returns for it.
	 */
	public Hashtable<String,IResultSet> results = new Hashtable<String,IResultSet>();
	
    public ParseSettings capabilities2 = new ParseSettings();
    private boolean autoCommit2;

    /**
     * Creates and registers an instance the first time a name is used. The stored name keeps the
     * caller's case, while the registry key is lower-cased.
     */
    public static TestDataConnection forName(String test) {
    	String name = test.toLowerCase();
    	if(instances.containsKey(name)) {
    		return instances.get(name);
    	}
		TestDataConnection instance = new TestDataConnection(null);
		instance.name = test;
		instances.put(test.toLowerCase(), instance);
		return instance;
    }

    /**
     * Finds the instance named by the connection string's mockname entry and binds it to the given
     * connection, replacing any earlier binding.
     */
    public static TestDataConnection forConnection(IDataConnection connection) {
		String name = getMockName(connection).toLowerCase();
		TestDataConnection instance = TestDataConnection.forName(name);
		if(instance == null) {
			instance = new TestDataConnection(connection);
			instance.name = name;
			instances.put(name.toLowerCase(), instance);
		}
		instance.dataConnection = connection;
		return instance;
    }
	
    /**
     * Removes every registered instance, so later lookups build fresh ones with default metadata.
     */
    public static void getBatchManager() {
		instances.clear();
    }
    
	protected TestDataConnection(IDataConnection connection) {
		super(connection);
		capabilities2.distinct = true;
		primaryKeys = new PrimaryKeyInfo[] {
				new PrimaryKeyInfo((short)1, "testKey", null, null, "account", "id", null)
		};
		// The schema model lists these statement kinds as excluded, alongside the distinct support
		// set above.
		capabilities2.excludedColumns = new String[] {
				"CREATE",
				"ALTER",		
				"DROP",		
				"INSERT",		
				"UPDATE",		
				"DELETE",		
				"MERGE",		
				"BULKINSERT",		
				"BULKUPDATE",		
				"BULKDELETE",		
				"ORDERBY",			
				"LIMIT",			
		};
		autoCommit2 = true;
	}

	@Override
	public void connect() throws Exception {
		//Override in parent and do not call
	}

	@Override
	public void ensureConnected() throws Exception {
		//Override in parent and do not call
	}
	
	@Override
	protected boolean isLocalDateTimeType(String localTypeName) {
		return true;
	}
	
	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String name, String type) throws Exception {
		TraceLog.trace("getColumns", new Object[] {catalog, schema, name});
		return columns;
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String name) throws Exception {
		return primaryKeys;
	}

	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		return tables;
	}
	
	@Override
	public IResultSet executeQuery(
			IDataStatement command, 
			QueryParameterCollection parameters, 
			int timeout) throws Exception
	{
		// The original query text is the lookup key; a query with no registered result returns
		// null rather than throwing.
		String query = command.getQuery().getQuery().getOriginal();
		TraceLog.trace("executeQuery", new Object[] {command.getQuery().getQuery().getOriginal(), parameters});
		if(results.containsKey(query)) {
			return results.get(query);
		}
		return null;
	}
	
	@Override
	public String getDataAccessName() {
		return "TestDataAccess";
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> connectionProps) throws Exception { return null; }

	@Override
	protected DriverLoader createDriver(String connectionString, String classpath, HashMap<String, String> connectionProps) throws Exception {return null; }

	@Override
	protected DataAccessHelper createQueryModifier() { return null; }


	@Override
	public ParseSettings getSchemaModel() {
		return capabilities2;
	}

	public String getDriverClassName() { return null; }

	@Override
    public BatchResult writeResultSet(IResultSet rows, SqlTable table, WriteOptions settings) throws Exception{
    	// Reads through every row so the source is consumed, then returns whatever result a test
    	// assigned, which may be null.
    	while(rows.next()) {

    	}
        return result;
    }


	@Override
	public void cancelQuery(IDataStatement statement) throws Exception {
		TraceLog.trace("cancelQuery", new Object[] {statement.getQuery().getQuery().getOriginal()});
		super.cancelQuery(statement);
	}
	
	@Override
	public void setAutoCommit(boolean commit) throws Exception {
		autoCommit2 = commit;
	}
	
	@Override
	public boolean getAutoCommit() throws Exception {
		return autoCommit2;
	}
	
	@Override
	public void beginTransaction() throws Exception {

	}

	@Override	
	public void commitTransaction() throws Exception {
		
	}

	@Override
	protected String[] loadCatalogAndSchema() throws Exception{
		return new String[] {null,null};
	}

	/**
	 * True only for non-empty names that start with "test" in any case, such as "TestAccounts".
	 */
	public static boolean isTestName(String name) {
		return !StringUtils3.isNullOrEmpty(name) && StringUtils3.startsWithIgnoreCase(name, "test");
	}
	
	/**
	 * Scans every connection-string token, and a later mockname overrides an earlier one. A
	 * missing mockname, or any exception, gives null.
	 */
	private static String getMockName(IDataConnection connection) {
		String mockName = null;
    	try {
			String settingsValue = connection.getConnectionProperty("connectionstring");
			ConnectionStringTokenizer t = new ConnectionStringTokenizer(settingsValue);
			ConnectionStringToken pair = null;
			while ((pair = t.next()) != null) {
				if(StringUtils3.equalsIgnoreCase("mockname", pair.name)) {
					mockName = pair.value.toLowerCase();
				}
			}
    	}catch (Exception e) {  }
		return mockName;
	}

}
