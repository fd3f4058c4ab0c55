/*
 * Base for a data source that can write one .rsd schema file per table, unless the
 * _ignore_generateschemafiles property is true. When GenerateSchemaFiles is OnStart, connect
 * writes files for the tables and views that are listed. When it is OnUse, getColumns writes one
 * file for the requested table. Both paths set generatingSchema, so nested calls skip generation,
 * and both take the shared ConnectionFactory write lock when it has a file. Writing goes through
 * writeSchemaFile, which runs the CreateSchema.rsb script via invokeProcedure and a lazily built
 * ProcedureRunner. Subclasses supply the metadata, query and connection members.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class SchemaFileDataAccess implements IDataAccess {

	/**
	 * Base name of the script that writes a schema file; ".rsb" is appended where it is invoked.
	 */
	private static final String CREATE_SCHEMA = "CreateSchema";

	// State
	private ConnectionContext connection;
	/**
	 * Created on first use by writeSchemaFile and reused afterwards; invokeProcedure reads it, so
	 * it depends on writeSchemaFile having created it first.
	 */
	private ProcedureRunner schemaWriter;
	/**
	 * True while a schema pass runs; a getColumns or connect call made on this instance during
	 * that pass skips generation instead of starting another pass.
	 */
	private boolean generatingSchema = false;

	// Ctor

	public SchemaFileDataAccess(IDataConnection connection) {
		// Any connection that is not a ConnectionContext is ignored and leaves the field null,
		// so the methods that read connection would then throw.
		if (connection instanceof ConnectionContext)
			this.connection = (ConnectionContext)connection;
	}

	public void setConnection(IDataConnection value) {
		if (value instanceof ConnectionContext)
			this.connection = (ConnectionContext)value;
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column)
		throws Exception {
		if (!generatingSchema) {
			boolean lockCheck = false;
			try {
				generatingSchema = true;

				String schemaAction = connection.getConnectionProperty("GenerateSchemaFiles");
				boolean ignoreGen = connection.getBooleanProperty("_ignore_generateschemafiles", false);
				// The property value is matched case-insensitively, so "onuse" also triggers
				// generation.
				if (StringUtils3.equalsIgnoreCase("OnUse", schemaAction) && !ignoreGen) {
					// The shared lock is only taken when getFile() is non-null; lockCheck
					// records whether it was taken, so finally releases only what this call
					// acquired.
					if (ConnectionFactory.generateSchemaFilesLock.getFile() != null) {
						ConnectionFactory.generateSchemaFilesLock.lockWrite();
						lockCheck = true;
					}
					// Only the table name is known here, so the table type is passed as "UNKNOWN".
					writeSchemaFile(catalog, schema, table, "UNKNOWN");
				}
			}
			finally {
				// Runs even when writing throws, so neither the lock nor the flag stays set.
				if (lockCheck)
					ConnectionFactory.generateSchemaFilesLock.unlockWrite();
				generatingSchema = false;
			}
		}
		// Column data never comes from here: the result is an empty array whether or not a file
		// was written.
		return new ColumnInfo[0];
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table)
		throws Exception {
		// Returns null, whereas getIndexes returns an empty array; callers must handle both forms.
		return null;
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int keys)
		throws Exception {
		return null;
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table)
		throws Exception {
		return new IndexInfo[0];
	}

	@Override
	public void connect()
		throws Exception {
		if (!generatingSchema) {
			boolean lockCheck = false;
			try {
				generatingSchema = true;

				String schemaAction = this.connection.getConnectionProperty("GenerateSchemaFiles");
				boolean ignoreGen = StringUtils3.toBoolean(this.connection.getConnectionProperty("_ignore_generateschemafiles"), false);
				if (StringUtils3.equalsIgnoreCase("OnStart", schemaAction) && !ignoreGen) {
					if (ConnectionFactory.generateSchemaFilesLock.getFile() != null) {
						ConnectionFactory.generateSchemaFilesLock.lockWrite();
						lockCheck = true;
					}

					// With multiple-schema support, each schema of the connection's catalog is
					// processed; otherwise only the connection's own catalog and schema are.
					if (this.connection.getBooleanOption(DbOptions.SupportsMultipleSchemas, false)) {
						SchemaInfo[] schemas = getSchemas(this.connection.getCatalogName());
						for (int i = 0; i < schemas.length; i++) {
							SchemaInfo sch = schemas[i];
							generateTableSchemas(sch.getCatalogName(), sch.getSchemaName());
						}
					}
					else
						generateTableSchemas(this.connection.getCatalogName(), this.connection.getSchemaName());
				}
			}
			finally {
				if (lockCheck)
					ConnectionFactory.generateSchemaFilesLock.unlockWrite();
				generatingSchema = false;
			}
		}
	}

	@Override
	public abstract CatalogInfo[] getCatalogs()
		throws Exception;

	@Override
	public abstract SchemaInfo[] getSchemas(String catalog)
		throws Exception;

	@Override
	public abstract TableInfo[] getTables(String catalog, String schema, String table, String[] types)
		throws Exception;

	@Override
	public abstract SpInfo[] getProcedures(String catalog, String schema, String proc)
		throws Exception;

	@Override
	public abstract SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure)
		throws Exception;

	@Override
	public abstract SpInfo[] getFunctions(String catalog, String schema, String function)
		throws Exception;

	@Override
	public abstract SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function)
		throws Exception;

	@Override
	public abstract IDataStatement createStatement(SQLQuery query)
		throws Exception;

	@Override
	public abstract PreparedResult prepareQuery(IDataStatement query)
		throws Exception;

	@Override
	public abstract IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int maxRows)
		throws Exception;

	/**
	 * The transaction members do nothing: the isolation level reports 0 and auto-commit reports
	 * false, whatever was set.
	 */
	@Override
	public void beginTransaction()
		throws Exception {
		};

	@Override
	public void commitTransaction()
		throws Exception {
		};

	@Override
	public void rollbackTransaction()
		throws Exception {
		};

	@Override
	public int getIsolationLevel()
		throws Exception {
		return 0;
		};

	@Override
	public void setIsolationLevel(int value)
		throws Exception {
		};

	@Override
	public boolean getAutoCommit()
		throws Exception {
		return false;
		};

	@Override
	public void setAutoCommit(boolean value)
		throws Exception {
		};

	@Override
	public void reset()
		throws Exception {
		};

	@Override
	public abstract void testConnection()
		throws Exception;

	@Override
	public abstract void disconnect()
		throws Exception;

	@Override
	public void cancelQuery(IDataStatement statement)
		throws Exception {
			return;
	}

	@Override
	public abstract IDataAccess getNext()
		throws Exception;

	private void writeSchemaFile(String catalog, String schema, String table, String tableType)
		throws ConnectorException {

		if (schemaWriter == null)
			schemaWriter = new ProcedureRunner(connection, this);

		// Example: table "Orders" gives "Orders.rsd", which is then resolved against the
		// connection URL.
		String schemaFile = table + "." + "rsd";

		try {
			// When the table's metadata already comes from script info, no file is written; if
			// this check fails, the failure is logged and writing goes on.
			ScriptSourceKind sourceKind = TypeNames.resolveMetadataSource(connection.getConnectionUrl(), schemaWriter.getScriptManager(), table);
			if (sourceKind == ScriptSourceKind.FROM_SCRIPTINFO) // Metadata source was from ScriptInfo, so no need to write schema file
				return;
		}
		catch (Exception e) {
			connection.log(0, LogCategory.SCHEMA, StringUtils3.describeException(e));
		}

		// Each key is added only for a non-null value, since a Hashtable rejects null values with
		// a NullPointerException.
		Hashtable args = new Hashtable();
		args.put("FileName", StringUtils3.resolvePath(connection.getConnectionUrl(), schemaFile));
		if (catalog != null)
			args.put("CatalogName", catalog);
		if (schema != null)
			args.put("SchemaName", schema);
		if (table != null)
			args.put("TableName", table);
		if (tableType != null)
			args.put("TableType", tableType);

		try {
			// Script failures are logged at level 0 rather than thrown, so one failing table does
			// not stop the loops in generateTableSchemas.
			invokeProcedure(CREATE_SCHEMA + ".rsb", args);
		}
		catch (Exception e) {
			connection.log(0, LogCategory.SCHEMA, StringUtils3.describeException(e));
		}
	}

	private void generateTableSchemas(String catalog, String schema)
		throws ConnectorException {

		TableInfo[] tables = null, views = null;
		try {
			// Tables and views are listed in two separate calls; a failing call is logged and
			// leaves its array null, which the loops below treat as empty.
			tables = getTables(catalog, schema, null, new String[] {"TABLE"});
		}
		catch (Exception e) {
			connection.log(0, LogCategory.SCHEMA, StringUtils3.describeException(e));
		}

		try {
			views = getTables(catalog, schema, null, new String[] {"VIEW"});
		}
		catch (Exception e) {
			connection.log(0, LogCategory.SCHEMA, StringUtils3.describeException(e));
		}

		for (int i = 0; tables != null && i < tables.length; i++) {
			TableInfo table = tables[i];
			// A row whose type, compared case-insensitively, does not match the requested one is
			// skipped.
			if (StringUtils3.equalsIgnoreCase("TABLE", table.getTableType()))
				writeSchemaFile(table.getCatalogName(), table.getSchemaName(), table.getTableName(), "TABLE");
		}

		for (int i = 0; views != null && i < views.length; i++) {
			TableInfo view = views[i];
			if (StringUtils3.equalsIgnoreCase("VIEW", view.getTableType()))
				writeSchemaFile(view.getCatalogName(), view.getSchemaName(), view.getTableName(), "VIEW");
		}
	}

	// SP caller
	private List<ResultRow> invokeProcedure(String procedure, Hashtable args)
		throws Exception {

		// Every argument becomes a named query parameter; values are cast to String, so each value
		// put into args must be a String.
		QueryParameterCollection queryParams = new QueryParameterCollection();
		Enumeration keys = args.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)args.get(key);
			QueryParameter param = new QueryParameter(key, value);
			queryParams.add(param);
		}

		ProcedureCall call = new ProcedureCall(null, null, queryParams, 0, procedure, 1, CallType.CALL_OPERATION, args);
		ResultCollector2 resultsCollector = new ResultCollector2();
		OperationContext context = schemaWriter.prepareExecution(call, resultsCollector);

		try {
			String path = StringUtils.resolveFolder(connection.getConnectionUrl(), false);
			String canonicalName = StringUtils.getObjectName(context, procedure);
			String displayName = StringUtils.getDisplayName(context, procedure);

			String source = schemaWriter.getScriptManager().getScript(canonicalName);
			// When no script is found under the canonical name, a warning naming the object is
			// logged and an empty list is returned. The name gets the connection's prefix and a
			// dot when a prefix is set, so prefix "P" with display name "D" gives "P.D".
			if (StringUtils3.isNullOrEmpty(source)) {
				String name = displayName;
				String prefix = connection.getNamePrefix();
				if (prefix != null && prefix.length() > 0)
					name = prefix + '.' + name;

				connection.log(2, LogCategory.SCHEMA, MessageFormatter.format("Invalid object name '{0}'", new Object[] {name}));
				return new ArrayList<ResultRow>();
			}
			RequestContext settings = ((ExecutionContext2)context).getSettings();
			ScriptSession request = new ScriptSession(null);
			// Paging is forced on and the row cap is copied from the connection before the script
			// runs.
			settings.options.usePaging = true;
			settings.options.maxRows = connection.getMaxRows();
			request.load(path, canonicalName, source, null, null);
			request.run(settings);
		}
		catch(ConnectorException e) {
			//ignore
		}

		// A ConnectorException from the run is swallowed, so the caller gets whatever rows were
		// collected up to that point; other exceptions propagate.
		return resultsCollector.getResults();
	}
}
