/*
 * Presents script files as relational metadata and query targets: ".rsd" scripts as tables or
 * views and ".rsb" scripts as stored procedures, in front of an optional next IDataAccess layer.
 * The catalog methods (getTables, getColumns, getProcedures, getProcedureParameters) resolve
 * scripts through the ProcedureRunner from getMetaContext and filter them by catalog, schema and
 * name. They then append what the next layer reports, dropping duplicates by lower-cased keys
 * where the code builds them. executeQuery finds the script for the query target, caches that
 * lookup in the query settings, and either runs the script through the superclass runQuery or
 * hands the query to nextAccess. Transaction, connection and relational calls are forwarded to
 * nextAccess when it exists. A script-type bitmask read from connection properties decides which
 * scripts any of these paths can see.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultDataType;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ScriptDataAccess extends ConnectionFactory
	implements TableVisitor, IQueryEvaluation, IRelationalDataAccess {

	/**
	 * Key under which isSelectQuery stores the resolved script info row in a query's settings
	 * table, so later calls on the same query reuse it instead of resolving the script again.
	 */
	public static final String SCRIPT_INFO_KEY = "@scriptinfo";
	/**
	 * Attribute on the cached script info row that holds the resolved script file name, for
	 * example "Accounts.rsd"; executeQuery passes it to runQuery.
	 */
	private static final String SCRIPT_NAME_KEY = "info:scriptname";
	/**
	 * Attribute on the cached script info row that holds "rsd" or "rsb"; executeQuery uses it to
	 * decide whether a table script only supplies settings or is actually run.
	 */
	private static final String SCRIPT_TYPE_KEY = "info:scripttype";

	/**
	 * Base name of the optional script that onEnd looks up with the ".rsb" extension and runs.
	 */
	private static final String CLEAR_CACHE_NAME = "ClearCache";

	/**
	 * Static list shared by all instances and filled lazily by initKnownInfoNames; it must be
	 * filled before isKnownInfoName reads it.
	 */
	private static String[] knownInfoNames;

	/**
	 * Read once from the connection options in the constructor; when false, a caller's catalog
	 * filter is never used as the catalog of a script or built-in table that names none.
	 */
	private boolean catalogsSupported;
	private boolean schemasSupported;

	public ScriptDataAccess(IDataConnection connection, IDataAccess nextAccess) {
		// The connection must be an ExtendedDataConnection; any other IDataConnection makes the
		// cast here throw ClassCastException.
		super((ExtendedDataConnection) connection, nextAccess);

		catalogsSupported = ((ExtendedDataConnection) connection).getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
		schemasSupported = ((ExtendedDataConnection) connection).getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
	}

	///////////////////////////////////////////////////////////////////////////
	// public IDataAccess interface implementation 										 //
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean getAutoCommit() throws Exception {
		if (nextAccess != null) {
			return nextAccess.getAutoCommit();
		}
		return true; // default to true, if nextAccess==null
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		if (nextAccess != null) {
			nextAccess.setAutoCommit(autoCommit);
		}
	}

	@Override
	public void beginTransaction() throws Exception {
		if (nextAccess != null) {
			nextAccess.beginTransaction();
		}
	}

	@Override
	public void commitTransaction() throws Exception {
		if (nextAccess != null) {
			nextAccess.commitTransaction();
		}
	}

	@Override
	public void rollbackTransaction() throws Exception {
		if (nextAccess != null) {
			nextAccess.rollbackTransaction();
		}
	}

	@Override
	public int getIsolationLevel() throws Exception {
		if (nextAccess != null) {
			return nextAccess.getIsolationLevel();
		}
		// With no next layer, -1 is reported as the isolation level.
		return -1;
	}

	@Override
	public void setIsolationLevel(int isolationLevel) throws Exception {
		if (nextAccess != null) {
			nextAccess.setIsolationLevel(isolationLevel);
		}
	}

	/**
	 * Holds no state that needs resetting, and the call is not forwarded to nextAccess.
	 */
	@Override
	public void reset() throws Exception {
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		if (nextAccess != null) {
			return nextAccess.getCatalogs();
		}
		// Scripts carry no catalog list of their own, so without a next layer this call fails.
		throw ErrorFactory4.create("ConnectionException", "Invalid object name '{0}'.", new Object[] { "Catalog" });
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getSchemas(catalog);
		}
		throw ErrorFactory4.create("ConnectionException", "Invalid object name '{0}'.", new Object[] { "Schema" });
	}

	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception {
		// In offline mode the next layer answers alone; when offline but with no next layer,
		// scripts are still scanned.
		if (connection.getCachedOptions().isOffline() && nextAccess != null) {
			return nextAccess.getTables(catalog, schema, table, tableTypes);
		}

		return collectTables(catalog, schema, table, tableTypes);
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column)
		throws Exception {
		if (connection.getCachedOptions().isOffline() && nextAccess != null) {
			return nextAccess.getColumns(catalog, schema, table, column);
		}

		// The GenerateSchemaFiles mode decides whether the schema-files write lock is taken; an
		// empty value or the _ignore_generateschemafiles flag both count as "Never".
		String mode = connection.getConnectionProperty("GenerateSchemaFiles");
		boolean ignoreGenerateSchemaFiles = connection.getBooleanProperty(
			"_ignore_generateschemafiles", false);
		if (StringUtils.isEmpty(mode) || ignoreGenerateSchemaFiles) {
			mode = "Never";
		}
		
		// The lock is taken only when the mode is not "Never" and the lock has a file; the locked
		// flag makes the finally block release only a lock this call acquired.
		boolean locked = false;
		if (!StringUtils3.equals("Never", mode)) {
			if (getSchemaFilesLock().getFile() != null) {
				getSchemaFilesLock().lockWrite();
				locked = true;
			}
		}

		// columnInfos stays null when a single table is requested, so the merge with the next
		// layer's columns below applies only to the all-tables listing.
		List<ColumnInfo> columnInfos = null;

		Hashtable<String, ColumnInfo> hashtable = null;		
		try {
			
			int scriptTypes = getEnabledScriptTypes();
			
			// A null table lists columns of every visible script, but only when the
			// QueryFullMetadata option contains "Columns"; otherwise nothing is collected here and
			// the next layer answers.
			if (table == null) {
				String[] stmeta = (String[]) connection.getDbOption(DbOptions.QueryFullMetadata);
				if (StringUtils3.indexOfIgnoreCase(stmeta, "Columns") > -1) {
					// NOTE: Read all table info from rsd scripts.
					ProcedureRunner engine = getMetaContext();
					columnInfos = new ArrayList<ColumnInfo>();
					List<ResultRow> rows = engine.listObjects();
					for (ResultRow row : rows) {
						String filename = row.getAttribute("rsb:filename");
						// Only ".rsd" scripts describe tables; the suffix check ignores case, so
						// "Orders.RSD" also passes.
						if (!StringUtils3.endsWith(filename, ".rsd", true)) {
							continue;
						}
						
						PropertyEntry entry = engine.resolveObject(filename, scriptTypes);
						// Scripts flagged internal, either in the entry's type text or in the
						// first info row, are hidden from the column listing.
						if (entry == null || isInternal(entry)) {
							continue;
						}
						
						List<ResultRow> info = engine.listObjectInfo(entry);
						if (info == null
							|| info.size() == 0
							|| StringUtils3.parseBoolean(info.get(0).getAttribute("other:isinternal"), false)) {
							continue;	// hide this script
						}
						
						String catalog2 = info.get(0).getAttribute("other:catalog");
						String schema2 = info.get(0).getAttribute("other:schema");
						String table2 = info.get(0).getAttribute("info:name");
						
						// A script is skipped only when both the request and the script name a
						// catalog and the two differ; an empty name on either side lets it
						// through. The schema check below follows the same rule.
						if (!StringUtils.isEmpty(catalog)
							&& !StringUtils.isEmpty(catalog2)
							&& !StringUtils3.equalsIgnoreCase(catalog, catalog2)) {
							continue;
						}
						if (!StringUtils.isEmpty(schema)
							&& !StringUtils.isEmpty(schema2)
							&& !StringUtils3.equalsIgnoreCase(schema, schema2)) {
							continue;
						}
						
						addColumns(catalog2, schema2, table2, info, columnInfos);
						// The lookup table is rebuilt from the whole list after each script that
						// adds columns, so by the end of the loop it holds the key of every script
						// column collected.
						if (columnInfos.size() > 0) {
							// make a hashtable of the current columns
							hashtable = new Hashtable<String, ColumnInfo>();
							for (ColumnInfo colinfo : columnInfos) {
								hashtable.put(columnKey(colinfo), colinfo);
							}
						}
					}
				}
				
			} else {
				
				// The script name is the table name plus ".rsd", for example "Accounts" resolves
				// "Accounts.rsd".
				StringBuilder tab2name = new StringBuilder();
				tab2name.append(table);
				tab2name.append(".").append("rsd");

				ProcedureRunner engine = getMetaContext();
				PropertyEntry entry = engine.resolveObject(tab2name.toString(), scriptTypes);
				if (entry != null && !isInternal(entry)) {
					List<ResultRow> info = engine.listObjectInfo(entry);
					if (info != null
						&& info.size() > 0
						&& !StringUtils3.parseBoolean(info.get(0).getAttribute("other:isinternal"), false)) {
						String catalog1 = info.get(0).getAttribute("other:catalog");
						String schema1 = info.get(0).getAttribute("other:schema");
						// A script that names no schema takes the requested one, so its columns
						// are reported under the schema the caller asked for.
						if (StringUtils.isEmpty(schema1)) {			
							schema1 = schema;
						}
						
						// On a catalog and schema match the script's columns are returned at once,
						// without asking the next layer; the finally block still releases the
						// lock.
						if ((StringUtils.isEmpty(catalog)
							|| StringUtils.isEmpty(catalog1)
							|| StringUtils3.equalsIgnoreCase(catalog, catalog1))
							&& (StringUtils.isEmpty(schema)
							|| StringUtils.isEmpty(schema1)
							|| StringUtils3.equalsIgnoreCase(schema, schema1))) {
							List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
							addColumns(catalog1, schema1, table, info, columns);
							return columns.toArray(new ColumnInfo[columns.size()]);
						}
					}
				}
			}		
		} finally {
			if (locked) {
				getSchemaFilesLock().unlockWrite();
			}
		}
		
		// The next layer is asked with the original arguments whether or not scripts supplied
		// columns.
		ColumnInfo[] columns = null;
		if (nextAccess != null) {
			columns = nextAccess.getColumns(catalog, schema, table, column);
		}	
	
		// Script columns come first; next-layer columns are appended only when their lower-cased
		// key is new. Example: with script column "cat.sch.accounts.id", next-layer columns
		// "CAT.SCH.Accounts.Id" and "CAT.SCH.Accounts.Name" add only Name.
		if (columnInfos != null
			&& columnInfos.size() > 0) {
			// add new columns (not present in existing schema)
			if (columns != null
				&& columns.length > 0) {
				for (ColumnInfo colinfo : columns) {
					if (hashtable != null) {
						if (!hashtable.containsKey(columnKey(colinfo))) {
							columnInfos.add(colinfo);
						}
					} else {
						columnInfos.add(colinfo);
					}
				}
			}
			return columnInfos.toArray(new ColumnInfo[columnInfos.size()]);
		}
		// An empty array, not null, is returned when neither scripts nor the next layer produced
		// columns.
		return columns == null ? new ColumnInfo[0] : columns;
	}

	/**
	 * Retrieve the primary keys
	 */
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table)
		throws Exception {
		if (nextAccess != null) {
			return nextAccess.getPrimaryKeys(catalog, schema, table);
		}
		// Without a next layer this returns null, unlike getIndexes, which returns an empty array.
		return null;
	}

	/**
	 * Retrieve the foreign keys
	 */
	@Override
	public ForeignKeyInfo[] getForeignKeys(
		String primaryCatalog,
		String primarySchema,
		String primaryTable,
		int direction)
		throws Exception {
		if (nextAccess != null) {
			return nextAccess.getForeignKeys(primaryCatalog, primarySchema, primaryTable, direction);
		}
		// Without a next layer this returns null rather than an empty array.
		return null;
	}

	/**
	 * Retrieve the indexes
	 */
	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getIndexes(catalog, schema, table);
		}
		// unsupported operation, return empty array
		return new IndexInfo[0];
	}

	/**
	 * Returns the procedures defined by .rsb scripts, followed by those of the next access layer.
	 */
	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String procName) throws Exception {
		ProcedureInfoList procList = new ProcedureInfoList();
		SchemaInfo[] schemaInfoArray = null;

		// In offline mode no scripts are scanned and only the next layer's procedures are
		// returned.
		if (!config.getCachedOptions().isOffline()) {
			ProcedureRunner engine = getMetaContext();
			List<ResultRow> rows = engine.listObjects();
			int scriptTypes = getEnabledScriptTypes();			
			// When this option is set and both a catalog and a schema are given, each procedure is
			// reported once under those names instead of once per matching schema.
			boolean useInputCatSch = connection.getBooleanOption(DbOptions.UseInputCatAndScheInProcedures, false);

			for (ResultRow row : rows) {
				String filename = row.getAttribute("rsb:filename");
				if (!StringUtils3.endsWith(filename, ".rsb", true)) {
					continue;
				}
				
				PropertyEntry entry = engine.resolveObject(filename, scriptTypes);
				if (entry == null) {
					continue;
				}
				
				ScriptSession scriptSession = engine.createScript(entry);
				Operation op = scriptSession.ref.getOperation();
				if (op == null) {
					continue;
				}
				
				String namepart;
				// Entries at position 2 take their name from the operation with spaces removed,
				// e.g. "Get Orders" becomes "GetOrders"; all others use the file name without its
				// extension.
				if (2 == entry.position) {
					// Set operation name to procedure name separately (replace white space with '').
					namepart = op.name.replace(" ", "");
				} else {
					namepart = stripExtension(filename);
				}
				
				boolean isHidden = isHidden(op);
				String catalog1 = null;
				String schema1 = null;	
				ArrayList<String> attrs = new ArrayList<String>();
				
				putPair(attrs, "IsCDataProvided", "true");	// NOTE: Added by default
				
				String spTypeAttr = getPropertyValue(op, "StoredProcedureType");
				if (!StringUtils.isEmpty(spTypeAttr)) {
					putPair(attrs, "StoredProcedureType", spTypeAttr);
				}
				
				// Summary rows are skipped; the first remaining row named "*" marks the procedure
				// as having wildcard output and stops the scan.
				boolean wildcardOutput = false;
				List<ResultRow> operations = engine.listObjectInfo(entry);
				for (ResultRow op2 : operations) {
					String atype = op2.getAttribute("info:type");
					if (atype != null && atype.equalsIgnoreCase("summary")) {
						continue;
					}
					
					String name = op2.getAttribute("info:name");
					if ("*".equals(name)) {
						wildcardOutput = true;
						break;
					}
				}
				if (wildcardOutput) {
					putPair(attrs, "WildcardOutput", "true");
				}
				
				// The name filter is compared case-insensitively against the derived name; a null
				// procName keeps every procedure.
				boolean addrow = true;
				if (procName != null
					&& !StringUtils3.equalsIgnoreCase(procName, namepart)) {
					addrow = false;	// do not add this row if procName doesn't match
				}

				// An empty description is reported as null.
				String attr = op.description;
				if (StringUtils.isEmpty(attr)) {
					attr = null;
				}

				// With UseInputCatAndScheInProcedures and both filters given, the procedure is
				// reported once under the requested catalog and schema.
				if (useInputCatSch	// NOTE: UseInputCatAndScheInProcedures
					&& !StringUtils.isEmpty(catalog)
					&& !StringUtils.isEmpty(schema)) {
					catalog1 = catalog;
					schema1 = schema;

					if (addrow) {
						procList.add(
							new SpInfo(
								catalog1,
								schema1,
								namepart,
								"PROCEDURE",
								isHidden,
								attr,
								attrs));
					}
					// This script is finished here, so the per-schema listing below is not reached
					// for it.
					continue;
				}

				// Schemas are collected once per call and reused; each procedure is then listed
				// once per matching schema, so two matching schemas yield two SpInfo entries per
				// script.
				if (schemaInfoArray == null) {
					schemaInfoArray = collectSchemas(catalog, schema);
				}
				
				for (SchemaInfo schemaInfo : schemaInfoArray) {
					catalog1 = schemaInfo.getCatalogName();
					schema1 = schemaInfo.getSchemaName();
					
					if (addrow) {
						procList.add(
							new SpInfo(catalog1, schema1, namepart, "PROCEDURE", isHidden, attr, attrs));
					}
				}
			}
			// Only the script procedures are sorted; the next layer's procedures are appended
			// afterwards in the order they arrive.
			procList.sort();
		}
		
		List<SpInfo> arr = procList.toList();

		// add the procedures in the other access layer to the new array returned
		if (nextAccess != null) {
			// Next-layer procedures are appended without any duplicate check against the script
			// entries.
			SpInfo[] spInfo = nextAccess.getProcedures(catalog, schema, procName);
			if (spInfo != null) {
				for (SpInfo info : spInfo) {	
					arr.add(info);		
				}
			}
		}
		return arr.toArray(new SpInfo[arr.size()]);
	}

	/**
	 * We check if a local scripting operation exists with the given name that matches
	 * the procedure name. If it does, we return the procedure parameters from this
	 * script; otherwise, we call the nextAccess implementation for the procedure 
	 * parameters. If nextAccess is null, we'll return an empty array (no parameters 
	 * for the given stored procedure).
	 */
	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procName)
		throws Exception {
		Operation op = null;
		ArrayList<SpParameterInfo> spParams = new ArrayList<SpParameterInfo>();

		ProcedureRunner engine = getMetaContext();
		SpParameterInfo[] parameterInfoArray;

		if (!StringUtils.isEmpty(procName)) {
			StringBuilder scriptName = new StringBuilder();
			scriptName.append(procName);
			scriptName.append(".").append("rsb");
			
			// A name is first resolved with mask 2 alone, the bit that "BUILDIN" enables in
			// getEnabledScriptTypes; a hit returns its parameters at once, whatever script types
			// are enabled.
			PropertyEntry entry = engine.resolveObject(scriptName.toString(), 2);
			if (entry != null) {
				List<ResultRow> info = engine.listObjectInfo(entry);
				if (info != null) {
					addProcedureParameters(catalog, schema, procName, info, spParams);
					return spParams.toArray(new SpParameterInfo[spParams.size()]);
				}
			}
		}

		int scriptTypes = getEnabledScriptTypes();
		String namepart;
		// With no procedure name, parameters are gathered for every visible, non-hidden ".rsb"
		// script, repeated for each schema that collectSchemas returns.
		if (procName == null) {
			List<ResultRow> rows = engine.listObjects();
			for (ResultRow row : rows) {
				String filename = row.getAttribute("rsb:filename");
				if (!StringUtils3.endsWith(filename, ".rsb", true)) {
					continue;
				}
				
				PropertyEntry entry = engine.resolveObject(filename, scriptTypes);
				if (entry == null) {
					continue;
				}
				
				ScriptSession scriptSession = engine.createScript(entry);
				op = scriptSession.ref.getOperation();
				// A script without an operation gets an empty name at first; for entries not at
				// position 2 the file name replaces it.
				namepart = op != null ? op.name : "";
				if (2 == entry.position) {
					// set procedure name separately (replace white space with '')
					namepart = namepart.replace(" ", "");
				} else {
					namepart = stripExtension(filename);
				}				
				if (op != null && isHidden(op)) { // hide SpInfo
					continue;
				}
				
				// collect parameters
				List<ResultRow> info = engine.listObjectInfo(entry);
				// The schema list is collected again for every script in this loop.
				SchemaInfo[] schemaInfos = collectSchemas(catalog, schema);
				if (info != null) {
					for (SchemaInfo scinfo : schemaInfos) {
						addProcedureParameters(scinfo.getCatalogName(), scinfo.getSchemaName(),
							namepart, info, spParams);
					}
				}
			}
		} else {		
			StringBuilder scriptName = new StringBuilder();
			scriptName.append(procName);
			scriptName.append(".").append("rsb");			
			PropertyEntry entry = engine.resolveObject(scriptName.toString(), scriptTypes);
			if (entry != null) {
				// collect parameters
				List<ResultRow> info = engine.listObjectInfo(entry);
				if (info != null) {
					addProcedureParameters(catalog, schema, procName, info, spParams);
					return spParams.toArray(new SpParameterInfo[spParams.size()]);
				}
			}
		}
		
		// Reached when no script returned early; with a null procName, spParams may already hold
		// script parameters, and the next layer's list is appended after them.
		SpParameterInfo[] spInfo = null;
		if (nextAccess != null) {
			// No local script matched, so let the next access look up the procedure.
			spInfo = nextAccess.getProcedureParameters(catalog, schema, procName);
		}
		
		// spParams is never null here; when it is empty, the result is the next layer's array or
		// an empty array.
		if (spParams == null || spParams.size() == 0) {
			return spInfo == null ? new SpParameterInfo[0] : spInfo;
		}

		// add the procedures in the other access layer to the new array returned
		if ((spInfo != null) && (spInfo.length > 0)) {
			for (SpParameterInfo info : spInfo) {
				spParams.add(info);
			}
		}

		parameterInfoArray = spParams.toArray(new SpParameterInfo[spParams.size()]);
		return parameterInfoArray;
	}

	@Override
	public SpInfo[] getFunctions(String catalog, String schema, String funcName) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getFunctions(catalog, schema, funcName);
		}
		// Unsupported operation, return empty array
		return new SpInfo[0];
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String funcName)
		throws Exception {
		if (nextAccess != null) {
			return nextAccess.getFunctionParameters(catalog, schema, funcName);
		}
		// Unsupported operation, return empty array
		return new SpParameterInfo[0];
	}

	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters,
		int querySource) throws Exception {
		SQLQuery query = statement.getQuery();
		SqlParser sql = query.getQuery();
		// When QueryKind says the source skips binding, or AllowUserVariables is on, the
		// parameters are left unbound in the parsed SQL.
		boolean isDMLQuery = QueryKind.skipsParameterBinding(querySource);

		if (!isDMLQuery &&
			!connection.getBooleanProperty("AllowUserVariables", false)) {
			CriteriaUtil.bindParameters(sql, parameters, connection.getDateFormats());
		}

		// Returns the cached or newly built script info row, or null when no script matches the
		// query target.
		ResultRow scriptInfo = isSelectQuery(query);
		if (scriptInfo != null) {
			// The statement is checked against the HTTP methods parsed from the script info before
			// any script is run.
			checkOperationAllowed(sql, parseHttpMethods(scriptInfo));

			String scriptType = scriptInfo.getAttribute(SCRIPT_TYPE_KEY);
			boolean executeScript = true;
			// A table script that declares no methods is not run; its set:* values are copied into
			// the query settings, and the query then falls through to the next layer.
			if (StringUtils3.equalsIgnoreCase("rsd", scriptType)
				&& StringUtils.isEmpty(scriptInfo.getAttribute("rsb:methods"))) {
				// Copy the script's set:* values into the query settings
				try {
					Hashtable settings = query.getSettings(); // NOTE: Could be null for DataHelper queries.
					String[] qparams = scriptInfo.getNames("set:*");
					for (String qpname : qparams) {
						String name = qpname;
						// The prefix before the first colon is dropped, so "set:maxrows" is stored
						// under "maxrows".
						int i = name.indexOf(":");
						if (i != -1) {
							name = name.substring(i + 1);
						}
						// A multi-valued set attribute is stored as a String array and a single
						// value as a String.
						int count = scriptInfo.getAttributeCount(qpname);
						Object value;
						if (count > 1) {
							String[] temp = new String[count];
							for (int c = 0; c < count; c++) {
								temp[c] = scriptInfo.getAttributeAt(qpname, c);
							}
							value = temp;
						} else {
							value = scriptInfo.getAttribute(qpname);
						}

						settings.put(name, value);
					}
				} catch (Exception e) {
					// ignore exceptions
				}
				// Reached even when the copy above threw, so a settings-only script is still never
				// run.
				executeScript = false;
			}
			if (executeScript) {
				Hashtable<String, Object> values;
				// A pseudo query that needs no column info runs with an empty value table.
				if (ConnectionStringParser.isPseudoQuery(connection, query)
					&& !ConnectionStringParser.needsColumnInfo(query, connection)) {
					values = new Hashtable<String, Object>();
				} else if (query.getCommandType() == 4
					|| sql.IsStoredProcedure()) {
					// Procedure input parameters come from the owning ProcedureStatement, and only
					// when the statement is a DataStatement.
					ProcedureParameters procParams = null;
					if (statement instanceof DataStatement) {
						BaseStatement2 owner = ((DataStatement) statement)
							.getOwner();
						if (owner != null && owner instanceof ProcedureStatement) {
							procParams = ((ProcedureStatement) owner).getInputParameters();
						}
					}
					values = buildParameters(query, parameters, procParams);
				} else {
					QueryValueCollector qvc = null;
					// Without RequiresInputArgs the collector is told to skip empty values; with
					// it, empty values are kept.
					if (connection.getBooleanOption(DbOptions.RequiresInputArgs, false)) {
						qvc = new QueryValueCollector(connection);
					} else {
						qvc = new QueryValueCollector(connection);
						qvc.setSkipEmpty(true);
					}
					values = qvc.collectValues(query, parameters);
				}
				// The file name stored by isSelectQuery, e.g. "Accounts.rsd", tells runQuery which
				// script to run.
				String scriptName = scriptInfo.getAttribute(SCRIPT_NAME_KEY);
				// Run a table, view or procedure
				return super.runQuery(statement, query, parameters, querySource, scriptName, values);
			}
		}

		// Fall-through order: the next layer first; else an error when column info is needed and
		// procedure validation is on; else an error when no script matched; otherwise null, which
		// happens for a settings-only table script with no next layer.
		if (nextAccess != null) {
			return nextAccess.executeQuery(statement, parameters, querySource);
		} else if (ConnectionStringParser.needsColumnInfo(query, connection)
			&& connection.getBooleanOption(DbOptions.ValidateStoredProcedure, connection.getBooleanProperty("ValidateStoredProcedureParameters", false))) {
			String name = getTargetName(query, query.getCommandType());
			throw new ConnectorException("CoreException", StringUtils3.format("<{0}> is not a valid stored procedure.", name));
		} else if (scriptInfo == null) {
			String name = getTargetName(query, query.getCommandType());
			if (StringUtils.isEmpty(name)) {
				throw new ConnectorException("CoreException", "The table is invalid.");
			}
			throw new ConnectorException("CoreException", StringUtils3.format("<{0}> is not a valid table.", name));
		}
		return null;
	}

	@Override
	public void testConnection() throws Exception {
		if (nextAccess != null) {
			nextAccess.testConnection();
		}
	}

	@Override
	public void connect() throws Exception {
		if (nextAccess != null) {
			nextAccess.connect();
		}
	}

	@Override
	public void disconnect() throws Exception {
		if (nextAccess != null) {
			nextAccess.disconnect();
		}
	}

	@Override
	public IQueryEvaluationResult canExecute(IDataStatement statement) throws Exception {
		// Pseudo tables are not evaluated.
		ResultRow scriptInfo = isSelectQuery(statement.getQuery());
		// The ispseudotable flag reaches the row through buildScriptInfo, which copies an
		// operation attribute "ispseudotable" as "other:ispseudotable".
		if (scriptInfo != null
			&& StringUtils3.parseBoolean(scriptInfo.getAttribute("other:ispseudotable"), false)) {
			return new QueryEvaluationResult(ResultInfo.None);
		}

		// All other statements are judged by the connection's own query evaluation.
		return connection.getQueryEvaluation().canExecute(statement);
	}
	
	@Override
	public IQueryEvaluationResult canExecuteCUD(SQLQuery query) throws Exception {
		IQueryEvaluation qe = connection.getQueryEvaluation();
		// Without a connection query evaluation, the result is ResultInfo.None.
		if (qe != null) {
			return qe.canExecuteCUD(query);
		}
		
		return new QueryEvaluationResult(ResultInfo.None);
	}

	@Override
	public IResultSet getRelationalCatalogs(String pattern) throws Exception {
		// Relational calls are forwarded only when the next layer implements
		// IRelationalDataAccess; otherwise null is returned.
		if (nextAccess instanceof IRelationalDataAccess) {
			return ((IRelationalDataAccess) nextAccess).getRelationalCatalogs(pattern);
		}
		return null;
	}

	@Override
	public IResultSet getRelationalUsers(String pattern) throws Exception {
		if (nextAccess instanceof IRelationalDataAccess) {
			return ((IRelationalDataAccess) nextAccess).getRelationalUsers(pattern);
		}
		return null;
	}

	@Override
	public void changeCatalog(String catalog) throws Exception {
		if (nextAccess instanceof IRelationalDataAccess) {
			((IRelationalDataAccess) nextAccess).changeCatalog(catalog);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// TableVisitor 																	 //
	// ///////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBegin() throws Exception {
	}

	@Override
	public void onEnd() throws Exception {
		// Run the ClearCache.rsb script if it exists.
		ProcedureRunner engine = getMetaContext();
		// Mask 2, the bit that "BUILDIN" enables, restricts the lookup no matter which script
		// types are enabled.
		PropertyEntry entry = engine.resolveObject(CLEAR_CACHE_NAME + ".rsb", 2);
		if (entry != null) {
			// The script runs with no input values; its results go into a collector that nothing
			// reads afterwards.
			Hashtable<String, Object> values = new Hashtable<String, Object>();
			ResultCollector2 rc = new ResultCollector2();
			engine.runScript(engine.prepareExecution(ProcedureCall.createCallOperation(CLEAR_CACHE_NAME, values), rc), entry);
		}		
	}

	@Override
	public void onTable(SqlTable table) throws Exception {
	}

	@Override
	public void onTableInfo(TableInfo tableInfo) throws Exception {
	}
	
	/**
	 * Returning null makes isSelectQuery fall back to getTargetName; a subclass override can
	 * supply another name.
	 */
	protected String getTableName2(SqlTable table) {
		return null;
	}

	@Override
	public void onColumns(SqlTable info, ColumnInfo[] columns) throws Exception {
	}

	private boolean isInternal(PropertyEntry entry) {
		// An entry is internal when its raw type text contains the literal
		// other:isinternal="true"; an empty type is never internal.
		if (StringUtils.isEmpty(entry.type)) {
			return false;
		}
		return entry.type.contains("other:isinternal=\"true\"");
	}
	
	private ResultRow isSelectQuery(SQLQuery query) throws Exception {
		// The script info is cached in the query settings.
		ResultRow row = null;
		Hashtable settings = query.getSettings(); // NOTE: Could be null for DataHelper queries.
		// A cached row is returned as is; when no script matched, nothing is cached, so the lookup
		// is repeated on every call.
		if (settings != null && settings.containsKey(SCRIPT_INFO_KEY)) {
			row = (ResultRow) settings.get(SCRIPT_INFO_KEY);
		} else {
			SqlParser sql = query.getQuery();
			int commandType = query.getCommandType();
			
			String table2Name = null;
			if (sql.getStatement() != null) {
				table2Name = getTableName2(sql.getStatement().getTable());
			}
			String tableName = table2Name == null ? getTargetName(query, commandType)
				: table2Name;

			// Only command type 1 that is not a stored procedure call looks for a ".rsd" script;
			// every other case looks for ".rsb".
			boolean isTable = commandType == 1 && 
				!sql.IsStoredProcedure();
			StringBuilder scriptName = new StringBuilder();
			scriptName.append(tableName);
			scriptName.append(".").append(isTable ? "rsd" : "rsb");
			
			ProcedureRunner engine = getMetaContext();
			PropertyEntry resolvedEntry = engine.resolveObject(scriptName.toString(), getEnabledScriptTypes());
			// A table script yields full script info from buildScriptInfo, while a procedure
			// script yields an empty row, whose empty rsb:methods never triggers the settings-only
			// path in executeQuery.
			if (resolvedEntry != null) {
				if (isTable) {
					ScriptSession scriptSession = engine.createScript(resolvedEntry);
					if (scriptSession != null) {
						row = buildScriptInfo(scriptSession);
					}
				} else { // stored procedure
					row = RowBufferFactory.create();
				}
			}
			
			if (row != null) {
				row.setAttribute(SCRIPT_NAME_KEY, scriptName.toString());
				row.setAttribute(SCRIPT_TYPE_KEY, isTable ? "rsd" : "rsb");
				// A query with no settings table gets one here so the cached row can be stored on
				// it.
				if (settings == null) {
					settings = new Hashtable();
					query.setSettings(settings);
				}
				settings.put(SCRIPT_INFO_KEY, row);
			}		
		}
		return row;
	}
	
	private void addColumns(
		String catalog, String schema, String table, List<ResultRow> paramList, List<ColumnInfo> colList) 
		throws ConnectorException {
		
		// pos counts only the columns actually added, so skipped rows leave no gaps in the
		// ordinals.
		int pos = 0;
		int schemaVersion = -1;
		
		boolean normalizeSchema = connection.getBooleanProperty("Normalizeschema", false);
		DataTypeResolver resolver = connection.getDataTypeResolver();
		for (int i = 0; i < paramList.size(); i++) {
			String isarray = "false";
			ResultRow row = paramList.get(i);
			boolean isPseudoColumn = false;
			String typeAttr = row.getAttribute("info:type").toUpperCase();
			
			// SUMMARY rows set schemaVersion, which stays -1 when the version is missing or
			// unparsable; the version only affects rows after it in the list.
			if (typeAttr.equals("SUMMARY")) {
				ResultRow summary = paramList.get(0);
				int defval = -1;
				schemaVersion = StringUtils3
					.parseInt(summary.getAttribute("other:version"), defval);
				continue;
			} else if (typeAttr.equals("OUTPUT") || typeAttr.equals("DATA")) {
			} else if (typeAttr.equals("INPUT")) {
				isPseudoColumn = true;
			} else {
				continue;
			}
			
			String columnAttr = row.getAttribute("info:name");

			// The rows@next entry is not a column and is never listed.
			if (columnAttr.equalsIgnoreCase("rows@next")) continue;

			// A trailing "#" marks an array column, so "tags#" becomes column "tags" with IsArray
			// "true".
			if (columnAttr.endsWith("#")) {
				isarray = "true";
				columnAttr = columnAttr.substring(0, columnAttr.length() - 1);
			}

			String dataTypeAttr = row.getAttribute("info:datatype");
			if (StringUtils.isEmpty(dataTypeAttr)) {
				dataTypeAttr = "string";
			}

			String referenceAttr = row.getAttribute("info:references");
			// A column with a references value is sized the way key columns are.
			boolean getSizeForKey = (!(StringUtils.isEmpty(referenceAttr)));
			boolean isKey = StringUtils3.parseBoolean(row.getAttribute("info:iskey"), false);
			boolean isReadOnly = StringUtils3.parseBoolean(row.getAttribute("info:isreadonly"), false);

			// Nullability defaults to the opposite of isKey, so key columns are non-nullable
			// unless the script says otherwise.
			boolean isNullable = StringUtils3.parseBoolean(row.getAttribute("info:isnullable"), !isKey);

			boolean isAutoIncrement = false; 
			boolean isGenerated = StringUtils3.parseBoolean(row.getAttribute("info:isdbgenerated"), false);			
			// Read-only key columns are treated as auto-increment.
			if (!isAutoIncrement && isKey && isReadOnly) {
				isAutoIncrement = true;
			}
						
			// If description is null, set it to that of name
			String remarks = row.getAttribute("info:description");
			if (remarks == null || remarks.length() <= 0) {
				remarks = columnAttr;
			}

			String sdatatype = filterIgnoredType(dataTypeAttr);
			String sbranch = row.getAttribute("info:columnsize");
			int resolvedSize;
			// longvarchar columns use defaultLongVarcharSize; other sizes are parsed from
			// info:columnsize, giving -1 when absent or unparsable.
			if (StringUtils3.equalsIgnoreCase("longvarchar", dataTypeAttr)) {
				resolvedSize = defaultLongVarcharSize;
			} else {
				resolvedSize = sbranch == null ? -1 : StringUtils3.parseInt(sbranch, -1);
			}

			int jdbcType;
			int columnSize;
			int precision;
			int scale;
			// When filterIgnoredType returns null, the column is reported as a VARCHAR "string"
			// column, with its size taken from the original type and clamped by the resolver;
			// precision and scale become 0.
			if (sdatatype == null) {
				jdbcType = TypeNames.getJdbcTypeCode(dataTypeAttr);
				
				ResultDataType dtype;
				try {
					// Summary version 20 or above sizes the type with createTypeFromObjects; lower
					// or missing versions use createSizedType.
					if (schemaVersion >= 20) {
						dtype = resolver.createTypeFromObjects(
							jdbcType,
							resolvedSize, 
							row.getAttribute("info:precision"), 
							row.getAttribute("info:scale"), 
							isKey || getSizeForKey);
					} else {
						dtype = resolver.createSizedType(
							jdbcType,
							resolvedSize, 
							row.getAttribute("info:precision"), 
							row.getAttribute("info:scale"), 
							isKey || getSizeForKey);
					}
				} catch (Exception e) {
					throw new ConnectorException(
						"DataTypeDescriptor",
						StringUtils3.messageOf(e), e);
				}
				
				// The size is clamped for the original JDBC type before jdbcType is switched to
				// VARCHAR below.
				columnSize = resolver.clampSize(jdbcType, dtype.ColumnSize, isKey || getSizeForKey);
				precision = 0;
				scale = 0;
				sdatatype = "string";
				jdbcType = Types.VARCHAR;
			} else {
				jdbcType = TypeNames.getJdbcTypeCode(sdatatype);
				
				ResultDataType dtype;
				try {
					if (schemaVersion >= 20) {
						dtype = resolver.createTypeFromObjects(
							jdbcType, 
							resolvedSize, 
							row.getAttribute("info:precision"), 
							row.getAttribute("info:scale"), 
							isKey || getSizeForKey);
					} else {
						dtype = resolver.createSizedType(
							jdbcType, 
							resolvedSize, 
							row.getAttribute("info:precision"), 
							row.getAttribute("info:scale"), 
							isKey || getSizeForKey);
					}
				} catch (Exception e) {
					throw new ConnectorException(
						"DataTypeDescriptor",
						StringUtils3.messageOf(e), e);
				}
				
				columnSize = dtype.ColumnSize;
				precision = dtype.Precision;
				scale = dtype.Scale;
			}

			// With Normalizeschema on, rows whose info:normalized parses as false are dropped; an
			// empty or unparsable value counts as true and keeps the row.
			if (normalizeSchema) {
				String normalized = row.getAttribute("info:normalized");
				if (!StringUtils.isEmpty(normalized)
					&& !StringUtils3.parseBoolean(normalized, true)) {
					continue;
				}
			}

			if (connection.getBooleanProperty("UpperCaseIdentifiers", false)) {
				columnAttr = columnAttr.toUpperCase();
			}
			
			ArrayList<String> extlist = new ArrayList<String>();
			putPair(extlist, "IsArray", isarray);
			putPair(extlist, "info:type", typeAttr);
			
			if (isPseudoColumn) {
				putPair(extlist, "IsPseudoColumn", "true");
			}			
			
			// put the column attributes in parameter list
			String ovalue = row.getAttribute("info:other");
			if (ovalue != null) {
				putPair(extlist, "other", ovalue);
			}
			
			String avalue = row.getAttribute("info:alias");
			if (avalue != null) {
				putPair(extlist, "alias", avalue);
			}
			
			String rvalue = row.getAttribute("info:required");
			if (rvalue != null) {
				putPair(extlist, "required", rvalue);
			}

			// Must run before isKnownInfoName, which reads the static array this fills.
			initKnownInfoNames();

			// add info:* columns to extlist
			String[] names = row.getNames("info:*");
			// info:* names not already mapped to ColumnInfo fields go into the extra list; several
			// values are joined with commas, so "a" and "b" become "a,b".
			for (int j = 0; j < names.length; j++) {
				if (!isKnownInfoName(names[j])) {
					int cnt = row.getAttributeCount(names[j]);

					String value;
					if (cnt > 1) {
						StringBuilder sb = new StringBuilder();
						for (int n = 0; n < cnt; n++) {
							if (sb.length() > 0) {
								sb.append(",");
							}
							sb.append(row.getAttributeAt(names[j], n));
						}
						value = sb.toString();
					} else {
						value = row.getAttribute(names[j]);
					}
					
					putPair(extlist, names[j], value);
				}
			}

			// add other:* columns to extlist
			names = row.getNames("other:*");
			for (int j = 0; j < names.length; j++) {
				putPair(extlist, names[j], row.getAttribute(names[j]));
			}

			// The catalog and schema parameters are overwritten once, so the connection defaults
			// also apply to every later row.
			if (StringUtils.isEmpty(catalog)) {
				catalog = connection.getCatalogName();
			}
			
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getSchemaName();
			}

			// typeId is derived from sdatatype, which is "string" when the type filter returned
			// null, matching the VARCHAR jdbcType set there.
			int typeId = TypeNames.getJdbcTypeCode(sdatatype);
			boolean isRowId = false;
			boolean isColumnInKey = false;			
			colList.add(new ColumnInfo(pos++, catalog, schema,
				table, columnAttr, jdbcType, typeId, columnSize,
				precision, scale, isGenerated, isAutoIncrement,
				isRowId, isNullable, isReadOnly, isKey, isColumnInKey,
				remarks, referenceAttr, extlist));
		}
	}
	
	private String stripExtension(String filename) {
		// Only a dot after the first character counts, so "Orders.rsd" becomes "Orders" but ".rsd"
		// is returned unchanged.
		int i = filename.lastIndexOf('.');
		if (i > 0) {
			return filename.substring(0, i);
		}
		return filename;
	}

	private boolean isHidden(Operation operation) throws ConnectorException {
		// A missing or unparsable IsHidden attribute means not hidden.
		boolean isHidden = false;
		if (operation.attributes != null && operation.attributes.size() > 0) {
			Enumeration enumeration = operation.attributes.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				String attr = (String) operation.attributes.get(key);

				if (StringUtils3.equalsIgnoreCase("IsHidden", key)) {
					isHidden = StringUtils3.parseBoolean(attr, false);
				}
			}
		}
		return isHidden;
	}

	private String getPropertyValue(Operation op, String attrName) throws ConnectorException {
		// The first key that matches case-insensitively wins; null is returned when no attribute
		// matches.
		String value = null;
		if (op.attributes != null && op.attributes.size() > 0) {
			Enumeration enumeration = op.attributes.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				if (StringUtils3.equalsIgnoreCase(attrName, key)) {
					value = (String) op.attributes.get(key);
					break;
				}
			}
		}	
		return value;
	}

	private void addProcedureParameters(
		String catalog,
		String schema,
		String procName,
		List<ResultRow> paramList,
		List<SpParameterInfo> spParams) throws Exception {
			
		SpParameterInfo parameterInfo;
		// The procedure name starts as procName, and a summary row replaces it for the rows that
		// follow.
		String name = procName;
		StringBuilder typeName = new StringBuilder(); 
		String datatype;
		String description;
		String isarray;
		boolean isNullable;
		boolean isRequired;
		String columnSize;
		String val;
		int count;
		String[] names;
		int pos = 0;

		for (ResultRow row : paramList) {
			String typeAttr = row.getAttribute("info:type");
			// don't add column with info:type of summary.
			if (typeAttr != null && typeAttr.equalsIgnoreCase("summary")) {
				// The summary title with spaces removed becomes the procedure name, e.g. "Get
				// Orders" gives "GetOrders".
				ResultRow summary = row;
				String title = summary.getAttribute("info:title");
				name = title;
				name = StringUtils3.replace(name, " ", "");
				continue;
			}

			String columnAttr = row.getAttribute("info:name");
			datatype = row.getAttribute("info:datatype");
			isarray = "false";
			
			description = row.getAttribute("info:description");
			isNullable = StringUtils3.parseBoolean(
				row.getAttribute("info:isnullable"), true);
			isRequired = StringUtils3.parseBoolean(row.getAttribute("info:required"), false);
			// skip the wildcard row
			if (columnAttr.equals("*")) {
				continue;
			}

			if (columnAttr.endsWith("#")) {
				isarray = "true";
				columnAttr = columnAttr.substring(0, columnAttr.length() - 1);
			}
			
			columnSize = row.getAttribute("info:columnsize");
			// A missing or empty column size defaults to "2000".
			if (columnSize == null || columnSize.length() <= 0) {
				columnSize = "2000";
			}
			
			String direction;
			if (typeAttr != null) {
				typeAttr = typeAttr.toUpperCase();
			}	
			// Input rows become IN parameters; other rows take other:paramType, defaulting to
			// RESULT_COLUMN.
			if (typeAttr.equalsIgnoreCase("input")) {
				direction = "IN";
			} else {
				direction = row.getAttribute("other:paramType");
				if (StringUtils.isEmpty(direction)) {
					direction = "RESULT_COLUMN";
				}		
			}
			ArrayList<String> extlist = new ArrayList<String>();
			// put the column attributes in parameter list
			putPair(extlist, "IsArray", isarray);
			
			putPair(extlist, "IsCDataProvided", "true");
			
			val = row.getAttribute("info:streaminput");
			if (!StringUtils.isEmpty(val)) {
				putPair(extlist, "StreamInput", val);
			}
			val = row.getAttribute("info:streamoutput");
			if (!StringUtils.isEmpty(val)) {
				putPair(extlist, "StreamOutput", val);
			}
			
			// Output rows are flagged IsResultOutput so they can be told apart from other result
			// columns.
			if (StringUtils3.equalsIgnoreCase("output", typeAttr)) {
				putPair(extlist, "IsResultOutput", "true");
			}			
			
			// put the column attributes in parameter list
			typeName.setLength(0);
			// Enumerated values are read from indexed attributes info:value#1 up to
			// info:value#count and joined with commas into "values".
			count = row.getAttributeCount("info:value");
			if (count > 0) {
				typeName.setLength(0);
				for (int j = 1; j <= count; j++) {
					if (j > 1) {
						typeName.append(",");
					}
					typeName = typeName.append(row.getAttribute("info:value" + "#" + j));
				}
				putPair(extlist, "values", typeName.toString());
			}
			
			String ovalue = row.getAttribute("info:default");
			if (ovalue != null) {
				putPair(extlist, "default", ovalue);
			}

			// add other:* columns to extlist
			names = row.getNames("other:*");
			for (int j = 0; j < names.length; j++) {
				putPair(extlist, names[j], row.getAttribute(names[j]));
			}
			
			// The catalog becomes the connection's when it is empty or the connection does not
			// support multiple catalogs; the schema below follows the same rule.
			if (StringUtils.isEmpty(catalog)
				|| !connection.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false)) {
				catalog = connection.getCatalogName();	// default catalog
			}	
			
			if (StringUtils.isEmpty(schema)
				|| !connection.getBooleanOption(DbOptions.SupportsMultipleSchemas, false)) {
				schema = connection.getSchemaName();	// default schema
			}
	
			parameterInfo = TypeNames.createSpParameterInfo(
				catalog, schema, name, columnAttr, direction,
				isNullable, isRequired, datatype,
				columnSize,
				null, description, pos++, extlist);	
			spParams.add(parameterInfo);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// private methods (or static)														 //
	///////////////////////////////////////////////////////////////////////////
	
	private TableInfo[] collectTables(String catalogFilter, String schemaFilter,
		String table, String[] tableTypes) throws Exception {
		// Scripts are listed with the BUILDIN bit (2) cleared; built-in tables are added
		// separately from the schema helper further down.
		ProcedureRunner engine = getMetaContext();
		int enabledScriptTypes = getEnabledScriptTypes();
		int scriptTypes = enabledScriptTypes & ~2;
		List<ResultRow> rows = engine.listObjects(scriptTypes);
		Hashtable collectedTables = new Hashtable();
		TableInfoList tableList = new TableInfoList();
		for (ResultRow row : rows) {
			String filename = row.getAttribute("rsb:filename");
			if (!StringUtils3.endsWith(filename, ".rsd", true)) {
				continue;
			}

			PropertyEntry entry = engine.resolveObject(filename, scriptTypes);
			if (entry == null || isInternal(entry)) {
				continue;	// hide or ignore this script
			}
			
			ScriptSession scriptSession = engine.createScript(entry);
			Operation operation = scriptSession.ref.getOperation();
			if (operation == null) {
				continue;
			}
			
			String namepart;
			// Table names follow the same rule as procedures: position 2 uses the operation name
			// without spaces, and all others use the file name without its extension.
			if (2 == entry.position) {
				// set table name separately (replace white space with '')
				namepart = operation.name.replace(" ", "");
			} else {
				namepart = stripExtension(filename);
			}
			
			// check if it's hidden
			boolean isHidden = false;
			ArrayList<String> extlist = new ArrayList<String>();
			String catalogName = null;
			String schemaName = null;
			String methods = null;
			
			if (operation.attributes != null && operation.attributes.size() > 0) {
				
				// The mere presence of an isinternal attribute, whatever its value, keeps the
				// script out of the listing.
				if (operation.attributes.containsKey("isinternal")) {
					continue; // internal scripts are not listed
				}
				
				Enumeration enumeration = operation.attributes.keys();
				String key;
				String value;
				while (enumeration.hasMoreElements()) {
					key = (String) enumeration.nextElement();
					value = (String) operation.attributes.get(key);

					// IsHidden, catalog, schema and tabletype set table properties; any other
					// attribute is passed on as "other:" plus its key.
					if (StringUtils3.equalsIgnoreCase("IsHidden", key)) {
						isHidden = StringUtils3.parseBoolean(value, false);
					} else if (StringUtils3.equalsIgnoreCase("catalog", key)) {
						catalogName = value;
					} else if (StringUtils3.equalsIgnoreCase("schema", key)) {
						schemaName = value;
					} else if (StringUtils3.equalsIgnoreCase("tabletype", key)) {
						methods = value;
					}  else {
						putPair(extlist, "other:" + key, value);
					}
				}
			}
			
			// Entries at position 1 also report their label as Location.
			if (entry.position == 1) {
				putPair(extlist, "Location", entry.label);
			}	
			
			// Without an explicit tabletype attribute, the type is derived from the script's
			// methods, which can throw for an invalid method list.
			if (StringUtils.isEmpty(methods)) {
				methods = resolveTableType(operation.methods);
			}
				
			// Check the requested table name & types
			if (tableTypes != null) {
				// The table type filter is matched against the derived or declared type, such as
				// "TABLE" or "VIEW".
				if (!StringUtils3.contains(tableTypes, methods)) {
					continue;	// tabletype is not supported
				}
			}
			
			if (table != null
				&& !StringUtils3.equalsIgnoreCase(table, namepart)) {
				continue; // wrong table name
			}

			String remarks = null;
			if (StringUtils.isEmpty(operation.properties)) {
				remarks = null;
			} else {
				remarks = operation.properties;
			}
			
			String description = StringUtils.isEmpty(operation.description) ? "" : operation.description;
			String tabletype = methods;

			// A missing catalog becomes the caller's filter only when multiple catalogs are
			// supported, and the connection's current catalog otherwise. Example: with catalogs
			// unsupported, filter "X" and current catalog "Y", the table gets "Y" and the check
			// below drops it.
			String currentCatalog = connection.getCatalogName();
			String currentSchema = connection.getSchemaName();
			if (StringUtils.isEmpty(catalogName)) {
				catalogName = catalogsSupported && !StringUtils.isEmpty(catalogFilter) ? catalogFilter : currentCatalog;
			}
			if (StringUtils.isEmpty(schemaName)) {
				schemaName = schemasSupported && !StringUtils.isEmpty(schemaFilter) ? schemaFilter : currentSchema;
			}
			
			if (!StringUtils.isEmpty(catalogFilter)
				&& !StringUtils3.equalsIgnoreCase(catalogName, catalogFilter)) {
				continue;	// NOTE: Keep this check after actual catalogName generated.
			}
			
			if (!StringUtils.isEmpty(schemaFilter)
				&& !StringUtils3.equalsIgnoreCase(schemaName, schemaFilter)) {
				continue;	// NOTE: Keep this check after actual schemaName generated.
			}
			
			TableInfo tableInfo = new TableInfo(catalogName, schemaName, namepart, tabletype, 
				remarks, description, isHidden, extlist);
				
			// The key is recorded so that built-in and next-layer tables with the same key are
			// skipped later.
			collectedTables.put(tableKey(tableInfo), tableInfo);
			tableList.add(tableInfo);
		}

		// Built-in tables are added only when the BUILDIN bit is enabled, and a script table with
		// the same key takes precedence.
		if ((enabledScriptTypes & 2) != 0) {
			// Add the built-in tables that no script defined.
			TableInfo[] builtin = collectBuiltinTables(catalogFilter, schemaFilter, table, tableTypes);
			if (builtin != null) {
				for (TableInfo info : builtin) {
					if (!collectedTables.containsKey(tableKey(info))) {
						tableList.add(info);
						collectedTables.put(tableKey(info), info);
					}
				}
			}
		}	
		// The sort covers script and built-in tables; next-layer tables are appended unsorted
		// after them.
		tableList.sort();

		List<TableInfo> list = tableList.toList();
		if (nextAccess != null) {
			TableInfo[] tables = nextAccess.getTables(catalogFilter, schemaFilter, table, tableTypes);
			if (tables != null) {
				for (TableInfo info : tables) {	
					if (!collectedTables.containsKey(tableKey(info))) {
						// NOTE: ensure that unique table definitions are returned
						list.add(info);
						collectedTables.put(tableKey(info), info);
					}
				}
			}
		}
		return list.toArray(new TableInfo[list.size()]);
	}
	
	/**
	 * Returns a list that includes builtin tables that match the specified catalog, schema, table and types.
	 */
	private TableInfo[] collectBuiltinTables(String catalogName, String schemaName, String table,
		String[] tableTypes) throws Exception {
		// Each definition is a type followed by key and value pairs, e.g. {"TABLE", "title",
		// "Orders", "other:schema", "Sales"}.
		TableInfoList collected = new TableInfoList();
		String currentCatalog = connection.getCatalogName();
		String currentSchema = connection.getSchemaName();
		List<String[]> tables = getSchemaHelper().getColumns();
		for (String[] def : tables) {		
			String title = null;
			String type = def[0];
			
			String catalog = null;
			String schema = null;
			String prop = "";
			String description = "";
			boolean isHidden = false;
			boolean isInternal = false;	
			List<String> extinfo = new ArrayList<String>();
			
			// The loop reads pairs starting at index 1; an other:isinternal pair stops the scan
			// and, when true, drops the table.
			for (int i = 1; i < def.length; i = i + 2) {
				String key = def[i];
				String value = def[i + 1];
				
				if (StringUtils3.equalsIgnoreCase(key, "title")) {
					title = value;
				} else if (StringUtils3.equalsIgnoreCase(key, "prop")) {
					prop = value;
				} else if (StringUtils3.equalsIgnoreCase(key, "desc")) {
					description = value;
				} else if (StringUtils3.equalsIgnoreCase(key, "description")) {
					description = value;
				} else if (StringUtils3.equalsIgnoreCase(key, "other:catalog")) {
					catalog = value;
				} else if (StringUtils3.equalsIgnoreCase(key, "other:schema")) {
					schema = value;
				} else if (StringUtils3.equalsIgnoreCase(key, "other:ishidden")) {
					isHidden = StringUtils3.toBoolean(value, false);
				} else if (StringUtils3.equalsIgnoreCase(key, "other:isinternal")) {
					isInternal = StringUtils3.toBoolean(value, false);
					break;
				}
				// Every other:* pair, including other:catalog and other:schema, is also copied
				// into the table's extra info.
				if (StringUtils3.startsWith(key, "other:", true)) {
					extinfo.add(key);
					extinfo.add(value);
				}
			}
			
			if (isInternal) {
				continue; // internal tables are not listed
			}
			
			if (StringUtils.isEmpty(catalog)) {
				// Missing catalog and schema names are filled the same way collectTables fills
				// them, before the filters below are applied.
				catalog = catalogsSupported && !StringUtils.isEmpty(catalogName) ? catalogName : currentCatalog;
			}
			
			if (StringUtils.isEmpty(schema)) {
				schema = schemasSupported && !StringUtils.isEmpty(schemaName) ? schemaName : currentSchema;
			}
			
			// Filter out tables that don't match any filter
			if (!StringUtils.isEmpty(catalogName)
				&& !StringUtils3.equalsIgnoreCase(catalog, catalogName)) {
				continue;
			}
			
			if (!StringUtils.isEmpty(schemaName)
				&& !StringUtils3.equalsIgnoreCase(schema, schemaName)) {
				continue;
			}
			
			// Built-ins are matched on their title; a null table name matches all of them.
			if (table != null && !StringUtils3.equalsIgnoreCase(title, table)) {
				continue;
			}

			if (tableTypes != null && !StringUtils3.contains(tableTypes, type)) {
				continue;
			}

			TableInfo tableInfo = new TableInfo(catalog, schema, title, type, prop, description,
				isHidden, extinfo);
			collected.add(tableInfo);
		}
		return collected.toArray();
	}
	
	private static String columnKey(ColumnInfo colinfo) {
		// Non-empty parts are joined with dots and lower-cased, so "Cat", "Sch", "Accounts", "Id"
		// give "cat.sch.accounts.id"; an empty catalog is simply left out of the key.
		StringBuilder key = new StringBuilder();
		if (!StringUtils.isEmpty(colinfo.getCatalogName())) {
			key.append(colinfo.getCatalogName() + ".");
		}

		if (!StringUtils.isEmpty(colinfo.getSchemaName())) {
			key.append(colinfo.getSchemaName() + ".");
		}
		
		if (!StringUtils.isEmpty(colinfo.getTableName())) {
			key.append(colinfo.getTableName() + ".");
		}

		if (!StringUtils.isEmpty(colinfo.getColumnName())) {
			key.append(colinfo.getColumnName());
		}
		
		return key.toString().toLowerCase();
	}
	
	private static String tableKey(TableInfo tableInfo) {
		StringBuilder key = new StringBuilder();
		if (!StringUtils.isEmpty(tableInfo.getCatalogName())) {
			key.append(tableInfo.getCatalogName() + ".");
		}

		if (!StringUtils.isEmpty(tableInfo.getSchemaName())) {
			key.append(tableInfo.getSchemaName() + ".");
		}
		
		// An InternalTableName extra value, when present, replaces the table name in the key.
		String name = tableInfo.getExtraInfo("InternalTableName");
		if (name == null) {
			name = tableInfo.getTableName();
		}	
		key.append(name);		
		return key.toString().toLowerCase();
	}
	
	private static String resolveTableType(String value) throws ConnectorException {
		// Empty methods mean TABLE; a single method must be GET, which means VIEW, and any other
		// single method throws. A list must contain GET: "GET,POST" gives TABLE, "GET,GETDELETED"
		// gives VIEW, and "POST,DELETE" throws.
		if (StringUtils.isEmpty(value)) {
			return "TABLE";
		}

		if (!value.contains(",")) {
			if (value.equalsIgnoreCase("GET")) {
				return "VIEW";
			}
			throw ErrorFactory4.create("ConnectionException",
				"Invalid method {0} found in the script.", new Object[] { value });
		}

		boolean getList = false;
		boolean deletedList = false;
		boolean updatable = false;
		boolean insertable = false;
		boolean deletable = false;
		
		String[] list = StringUtils3.split(value, true, ", ");
		for (String method : list) {
			if (method.equalsIgnoreCase("GET")) {
				getList = true;
			} else if (method.equalsIgnoreCase("GETDELETED")) {
				deletedList = true;
			} else if (method.equalsIgnoreCase("POST")) {
				insertable = true;
			} else if (method.equalsIgnoreCase("MERGE")) {
				updatable = true;
			} else if (method.equalsIgnoreCase("DELETE")) {
				deletable = true;
			}
		}
		
		if (getList == false) {
			throw ErrorFactory4.create("ConnectionException",
				"Invalid method {0} found in the script.", new Object[] { value });
		}
		
		// Any write method makes it a table; read-only scripts are views.
		if (updatable == true || insertable == true || deletable == true) {
			return "TABLE";
		}
		return "VIEW";
	}
	
	private int getEnabledScriptTypes() {
		// Bit 1 is FILE, 2 is BUILDIN and 4 is CUSTOMIZED; "User" yields 5, i.e. FILE and
		// CUSTOMIZED, and an empty EnabledScriptTypes yields all three, 7.
		String mdsource = connection.getConnectionProperty("MetadataSources");
		
		// Only file and customized scripts if "User" is specified in MetadataSources.
		if (StringUtils3.equalsIgnoreCase(mdsource, "User")) {
			return 5;
		}
		
		int scriptTypes = 7;
		
		// Get enabled scripts types for user created metadata settings
		String value = connection.getConnectionProperty("EnabledScriptTypes");
		if (StringUtils.isEmpty(value)) {
			return scriptTypes;
		}
		
		// Tokens are ORed in, so "FILE,CUSTOMIZED" gives 5; unrecognised tokens add nothing, and a
		// list with none of the three names gives 0.
		String[] list = StringUtils3.splitTokens(value, ",");
		scriptTypes = 0;
		if (StringUtils3.indexOf(list, "FILE") > -1) {
			scriptTypes |= 1;
		}
		if (StringUtils3.indexOf(list, "BUILDIN") > -1) {
			scriptTypes |= 2;
		}
		if (StringUtils3.indexOf(list, "CUSTOMIZED") > -1) {
			scriptTypes |= 4;
		}
		return scriptTypes;
	}
	
	private static boolean isKnownInfoName(String name) {
		// Names are compared case-insensitively; initKnownInfoNames must have run first.
		for (int i = 0; i < knownInfoNames.length; i++) {
			if (StringUtils3.equalsIgnoreCase(knownInfoNames[i], name)) {
				return true;
			}
		}
		return false;
	}

	private static void initKnownInfoNames() {
		// The list holds the info:* names addColumns maps to ColumnInfo fields, which keeps them
		// out of the extra list.
		if (knownInfoNames == null) {
			knownInfoNames = new String[] { "info:type",
				"info:name", "info:datatype", "info:iskey", "info:isreadonly",
				"info:isnullable", "info:description", "info:columnsize", 
				"info:scale",
				"info:references"
			};
		}
	}

	private static ResultRow buildScriptInfo(ScriptSession session) throws ConnectorException {
		// The row gets rsb:* fields from the operation, other:* entries from its attributes, and
		// set:* entries from <set> elements in the script's config.
		ResultRow row = RowBufferFactory.create();
		Operation operation = session.ref.getOperation();
		if (operation != null) {
			row.setAttribute("rsb:opname", operation.opName);
			row.setAttribute("rsb:methods", operation.methods);
			row.setAttribute("rsb:properties", operation.properties);
			row.setAttribute("rsb:description", operation.description);

			if (operation.attributes != null && operation.attributes.size() > 0) {
				Enumeration enumeration = operation.attributes.keys();
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					String attr = (String) operation.attributes.get(key);
					row.setAttribute("other:" + key, attr);
				}
			}
		}

		if (session.config == null) {
			return row;
		}		

		// the following type of data is supported:
		// <scope>
		// <set attr="param1" value="value1"/>
		// <set attr="param2" value="value2"/>
		// </scope>
		// parse the script and return:
		// set:param1=value1
		// set:param2=value2

		XmlNode scope;
		// Only direct children whose element is an ElementKind are treated as scopes, and only
		// their direct <set> children are read.
		for (int i = 0; i < session.config.getChildCount(); i++) {
			scope = session.config.getChild(i);
			if (scope == null) {
				continue;
			}

			// <scope>
			if (!(scope.element instanceof ElementKind)) {
				continue;
			}

			XmlNode cfgNode;
			for (int j = 0; j < scope.getChildCount(); j++) {
				cfgNode = scope.getChild(j);

				if (cfgNode == null) {
					continue;
				}

				// <set ../>
				if (!(cfgNode.element instanceof SetTag)) {
					continue;
				}

				String attr = null;
				String value = null;

				// Get <set attr="name" value="value> definition
				XmlAttribute item;
				for (Object obj : cfgNode.attributes) {
					if (!(obj instanceof XmlAttribute)) {
						continue;
					}

					item = (XmlAttribute) obj;
					if (StringUtils3.equalsIgnoreCase("attr", item.getName())) {
						attr = item.getValue();
					} else if (StringUtils3.equalsIgnoreCase("value", item.getName())) {
						value = item.getValue();
					}
				}

				// A <set> needs a non-empty attr and a non-null value; <set attr="maxrows"
				// value="10"/> becomes set:maxrows=10, which executeQuery later copies into the
				// settings as "maxrows".
				if (!StringUtils.isEmpty(attr) && value != null) {
					row.setAttribute("set:" + attr, value);
				}
			}
		}
		return row;
	}

	///////////////////////////////////////////////////////////////////////////
	// Returns the schemas that match the given catalog and schema filters.	 //
	///////////////////////////////////////////////////////////////////////////
	private SchemaInfo[] collectSchemas(String optionCatalog, String optionSchema)
		throws Exception {
		// The result depends on the connection's support options: catalogs and schemas, catalogs
		// only, schemas only, or neither. A null filter matches everything, and a missing catalog
		// on a returned schema is filled in.
		List<SchemaInfo> schemas = new ArrayList<SchemaInfo>();
		String defaultCatalogName = connection.getCatalogName();
		String defaultSchemaName = connection.getSchemaName();

		if (connection.supportsOption(DbOptions.SupportsMultipleCatalogs)
			&& connection.supportsOption(DbOptions.SupportsMultipleSchemas)) {
			CatalogInfo[] catalogs = connection.getCatalogs();
			// When getCatalogs returns null, one pass is still made, with a null catalog name
			// passed to getSchemas.
			int catalogCnt = catalogs == null ? 1 : catalogs.length;
			int i;
			for (i = 0; i < catalogCnt; i++) {
				String catalogName = null;
				if (catalogs != null) {
					CatalogInfo catalogInfo = catalogs[i];
					catalogName = catalogInfo.getCatalogName();
					if (optionCatalog != null
						&& !StringUtils3.equalsIgnoreCase(optionCatalog, catalogName)) {
						continue;
					}
				}
				
				SchemaInfo[] schema = connection.getSchemas(catalogName);
				for (int j = 0; schema != null && j < schema.length; j++) {
					SchemaInfo schemaInfo = schema[j];
					if (optionSchema != null
						&& !StringUtils3.equalsIgnoreCase(optionSchema, schemaInfo.getSchemaName())) {
						continue;
					}
					if (schemaInfo.getCatalogName() == null) {
						schemaInfo = SchemaInfo.createFrom(schemaInfo, catalogName, schemaInfo.getSchemaName());
					}
					schemas.add(schemaInfo);
				}
			}
		} else if (connection.supportsOption(DbOptions.SupportsMultipleCatalogs)) {
			CatalogInfo[] catalogs = connection.getCatalogs();
			if (catalogs != null) {
				for (int i = 0; i < catalogs.length; i++) {
					CatalogInfo catalogInfo = catalogs[i];
					if (optionCatalog != null
						&& !StringUtils3.equalsIgnoreCase(optionCatalog, catalogInfo.getCatalogName())) {
						continue;
					}

					// With catalogs only, each matching catalog is paired with the connection's
					// default schema, and a schema filter must equal that default.
					if (optionSchema != null
						&& !StringUtils3.equalsIgnoreCase(optionSchema, defaultSchemaName)) {
						continue;
					}
					schemas.add(new SchemaInfo(catalogInfo.getCatalogName(), defaultSchemaName, null));
				}
			}
		} else if (connection.supportsOption(DbOptions.SupportsMultipleSchemas)) {
			SchemaInfo[] all = connection.getSchemas(defaultCatalogName);
			for (int j = 0; all != null && j < all.length; j++) {
				SchemaInfo schemaInfo = all[j];
				// With schemas only, the catalog filter is checked against the connection's
				// default catalog, so a mismatch leaves the result empty.
				if (optionCatalog != null
					&& !StringUtils3.equalsIgnoreCase(optionCatalog, defaultCatalogName)) {
					continue;
				}

				if (schemaInfo.getCatalogName() == null) {
					schemaInfo = SchemaInfo.createFrom(schemaInfo, defaultCatalogName, schemaInfo.getSchemaName());
				}

				if (optionSchema != null
					&& !StringUtils3.equalsIgnoreCase(optionSchema, schemaInfo.getSchemaName())) {
					continue;
				}

				schemas.add(schemaInfo);
			}
		} else {
			// With neither option, the single default catalog and schema pair is returned only
			// when both filters match it; the empty branches add nothing.
			if (optionCatalog != null
				&& !StringUtils3.equalsIgnoreCase(optionCatalog, defaultCatalogName)) {
			} else if (optionSchema != null
				&& !StringUtils3.equalsIgnoreCase(optionSchema, defaultSchemaName)) {
			} else {
				schemas.add(new SchemaInfo(defaultCatalogName, defaultSchemaName, null));
			}
		}
		return schemas.toArray(new SchemaInfo[schemas.size()]);
	}
}
