/*
 * Answers metadata queries through an in-process data access stack built in the constructor. That
 * stack is a DataAccessFactory using the MYSQL dialect, an InformationSchemaAccess given the
 * tables map, a ScriptDataAccess for metadata, and a PassthroughDataAccess that runs statements.
 * Table, view, column and procedure lookups go to the ScriptDataAccess. executeQuery either
 * answers a DUAL query directly or runs the query through a chain of rewriters and then through
 * PassthroughDataAccess. connect opens metadata before dataAccess.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.Hashtable;

/**
 * This class simply passes through all command objects to the underlying
 * IDataAccess implementation, other than DDL or DML statements
 * (ie, CREATE TABLE)
 *
 */
final class ProviderConnection extends DataProviderBase implements ItemHandler {
	
	public static final String INFORMATION_SCHEMA_NAME = "INFORMATION_SCHEMA";
	
	private static final String DIALECT_NAME = "MYSQL";

	private IDataAccess dataAccess;
	private InformationSchemaAccess connectionManager;
	private IDataConnection connection;

	private final ScriptDataAccess metadata;
	private final Hashtable<String, ColumnMetaDataBase> tables = new Hashtable<String, ColumnMetaDataBase>();
	private final TraceLogger2 logger;
	private final CatalogList providerRegistry;
	private final String connectionName;

	/**
	 * @param itemStore - The create command handlers
	 * @param providerRegistry - An object to allow tracking of the connection
	 * providers as they are registered or unregistered
	 * @param logger - The logger object for the connection
	 * @param connectionName - The name for the connection
	 * @throws Exception
	 */
	public ProviderConnection(
			NamedItemStore itemStore,
			CatalogList providerRegistry,
			String connectionName,
			TraceLogger2 logger) throws Exception {
		// The base gets the name ProviderBase and a connection string that selects the
		// INFORMATION_SCHEMA database.
		super("ProviderBase", "database=" + INFORMATION_SCHEMA_NAME);
		this.logger = logger;
		this.providerRegistry = providerRegistry;
		this.connectionName = connectionName;

		DataAccessFactory providerFac = new DataAccessFactory(DIALECT_NAME);
		// connection is the factory itself; registerFunction, createFormulaFunction and the DUAL
		// path all use this same object.
		connection = providerFac;

		connectionManager = new InformationSchemaAccess(
				connection,
				itemStore,
				providerRegistry, tables, connectionName, logger);
		// connectionManager is attached to the factory before initialize runs; it gets its
		// metadata source only later, because metadata can only be built from the initialized
		// factory.
		providerFac.setDataAccess(connectionManager);
		
		// Transport connect on open is disabled and the DUAL table is included, so DUAL can be
		// queried without a backend. The connection has one schema, MYSQL, whose scripts describe
		// the columns of the INFORMATION_SCHEMA tables.
		providerFac.setConnectionProperty("schema", "MYSQL");
		providerFac.setConnectionProperty("SupportsMultipleSchemas", "FALSE");
		providerFac.setConnectionProperty("TransportConnectOnOpen", "FALSE");
		providerFac.setConnectionProperty("IncludeDualTable", "TRUE");
		// initialize runs only after all four properties are set, so they are in place when it
		// reads them.
		providerFac.initialize();

		metadata = new ScriptDataAccess(providerFac, null);
		connectionManager.setMetadataSource(metadata);
		// Statements run through PassthroughDataAccess on the same factory, with a Logging object
		// built from the factory and connectionManager.
		dataAccess = new PassthroughDataAccess(
				providerFac, new Logging(providerFac, connectionManager));
	}
	
	public void registerTable(String name, ColumnMetaDataBase operator) {
		// Keys go through normalizeKey, so lookups must normalize names the same way. A second
		// table under the same normalized name replaces the first, and a null operator throws
		// NullPointerException because Hashtable accepts no null values.
		tables.put(StringUtils3.normalizeKey(name), operator);
	}
	
	@Override
	public void registerProvider(String name, DataProviderBase connection) {
		// Both registration methods delegate to the providerRegistry passed to the constructor.
		providerRegistry.register(name, connection);
	}

	@Override
	public void unregisterProvider(String name) {
		providerRegistry.unregister(name);
	}
	
	@Override
	public void reset() throws Exception {
		return;
	}
	
	@Override
	public void connect() throws Exception {
		// connect the schema first
		metadata.connect();
		// then connect the data access
		dataAccess.connect();
	}

	@Override
	public void disconnect() throws Exception {
		return;
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		// Catalogs and schemas come back as empty arrays rather than null, so callers can loop
		// over them without a null check.
		return new CatalogInfo[0];
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		return new SchemaInfo[0];
	}
	
	@Override
	public TableInfo[] getTables(String catalog, String schema, String table)
			throws Exception {
		// Tables and views use the same metadata lookup and differ only in the type filter: TABLE
		// here, VIEW in getViews.
		return metadata.getTables(catalog, schema, table, new String[]{"TABLE"});
	}

	@Override
	public TableInfo[] getViews(String catalog, String schema, String table) throws Exception{
		return metadata.getTables(catalog, schema, table, new String[]{"VIEW"});
	}
	
	@Override
	public ColumnInfo[] getColumns(String catalog, String table, String column)
			throws Exception {
		return metadata.getColumns(catalog, table, column, null);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog,
			String schema, String procedureName) throws Exception {
		return metadata.getProcedureParameters(catalog, schema, procedureName);
	}

	@Override
	public SpInfo[] getProcedures(String catalog, String schema)
			throws Exception {
		return metadata.getProcedures(catalog, schema, null);
	}

	@Override
	public IResultSet executeQuery(
			SqlParser query,
			QueryParameterCollection params,
			int startIndex) throws Exception {
		// A query on DUAL, or on no table as MySQL reads it, skips the rewrite chain and returns a
		// single computed row.
		if (query.getSelect().getTable() == null)
			query.getSelect().setTable(SqlTable.createBuilder("DUAL").build());
		// The name comparison ignores case, so dual and Dual also take this path.
		if (StringUtils3.equalsIgnoreCase("DUAL", query.getSelect().getTableName())) {
			// UnnamedColumnAliaser changes the query before it is handed to DualTableQuery.
			new UnnamedColumnAliaser().modify(query);
			DualTableQuery dual = new DualTableQuery();
			// The cast requires the factory to also be a ConnectionContext; if it is not, this
			// throws ClassCastException.
			dual.setConnection((ConnectionContext) connection);
			dual.setParser(query);
			dual.setResultSetType(1);
			return dual.execute(params);
		}

		// rewrite the query before it is executed
		JoinCriteriaPusher pusher = new JoinCriteriaPusher(null);
		// Each rewriter wraps the one built before it, so the chain is assembled inside out:
		// HavingClauseRewriter is outermost, and JoinCriteriaPusher, which is given null, is
		// innermost.
		OnColumnFixer onColumnFixer = new OnColumnFixer(pusher);
		JoinOptimizer joinOptimizer = new JoinOptimizer(onColumnFixer, connectionManager);
		InformationSchemaJoinRewriter optimizer = new InformationSchemaJoinRewriter(joinOptimizer);
		LikePatternModifier fixer = new LikePatternModifier(optimizer);
		ParserRewriter rewriter = new HavingClauseRewriter(fixer);
		// Only the outermost rewriter gets the logger and connection name.
		rewriter.setLogger(logger);
		rewriter.setConnectionName(connectionName);
		// The statement built below is read from query after this call.
		rewriter.rewrite(query);

		// The SQL text is built only when a logger exists, and it is logged at level 2 under the
		// connection name.
		if (logger != null) {
			MySQLSqlBuilder builder = new MySQLSqlBuilder();
			String sql = builder.build(query.getStatement());
			logger.log(2, connectionName, "The optimized query [" + SqlStatementRouter.normalizeLineBreaks(sql + "]"));
		}
		
		IDataStatement s = dataAccess.createStatement(new SQLQuery(query, 1));
		try {
			return dataAccess.executeQuery(s, params, startIndex);
		}
		finally {
			// s is closed in the finally block whether executeQuery returns or throws.
			if (s != null) {
				s.close();
			}
		}
	}

	@Override
	public int executeUpdate(SqlParser statement, QueryParameterCollection params)
			throws Exception {
		return 0;
	}
	
	@Override
	public IResultSet executeQueryText(String query, QueryParameterCollection params)
		throws Exception {
		return null;
	}

	@Override
	public SqlParser transformQuery(SqlParser query, QueryParameterCollection params)
		throws Exception {
		return query;
	}

	@Override
	public IBatchOperationMgr getBatchManager() throws Exception {
		return null;
	}

	@Override
	public void registerFunction(IFunction function) {
		// Functions are registered on the same factory connection that later resolves formula
		// functions.
		this.connection.registerFunction(function);
	}

	@Override
	public IFunction createFormulaFunction(SqlStatement statement,
			SqlFormulaColumn fCol) throws Exception {
		// Returns null when the connection has no resolver for this statement; otherwise the
		// resolver's answer is returned.
		IFunctionResolver resolver = connection.getFunctionResolver(statement);
		if (resolver != null) {
			return resolver.resolveFunction(fCol);
		}
		
		return null;
	}
}
