/*
 * Base for running SELECT statements. The statement lifecycle runs beforePrepare,
 * verifyPassthrough and prepare before executeQuery3, and prepare settles cacheMode before
 * executeQuery3 reads it. executeQuery3 answers schema-only requests without fetching data and
 * sends function-valued tables through a passthrough data access. In batch mode it builds an empty
 * cached result. Otherwise it either replicates the source tables into the cache and queries the
 * cached copy, or defers to the subclass's executeUncached. procedureTable is set while running an
 * ExecSp table and is read by the schema-only path.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

abstract class SelectQueryBase extends BaseStatement2
{
	/**
	 * Cache mode not yet determined.
	 */
	public final static int MODE_NONE = 0;
	/**
	 * Direct to data source.
	 */
	public final static int MODE_DIRECT = 1;
	/**
	 * Automatic caching.
	 */
	public final static int MODE_AUTOCACHE = 2;

	/**
	 * Starts at MODE_NONE, and prepare replaces that with MODE_AUTOCACHE or MODE_DIRECT.
	 */
	protected int cacheMode = MODE_NONE;

	/** The procedure table that an ExecSp function table names, once it is parsed. */
	protected SqlTable procedureTable;

	/**
	 * Takes effect only before prepare, which picks a mode only while the mode is still MODE_NONE.
	 */
	public void setCacheMode(int mode)
	{
		cacheMode = mode;
	}

	/**
	 * Checks the connection only when bit 2 of the buffer size is set: size 6 checks it, size 5
	 * does not. A null connection raises error 240, and a closed one raises error 201.
	 */
	@Override // JalraTor.BaseStatement2
	protected void beforePrepare() throws Exception
	{
		// Bit 2 of the buffer size asks for a connection that is given and open.
		if ((getBufferSize() & 2) > 0)
		{
			if (connection == null)
			{
				throw SqlErrorFactory.createException(240);
			}
			if (!connection.isOpen())
			{
				throw SqlErrorFactory.createException(201);
			}
		}
	}

	/**
	 * Runs the base checks first. Qualifier checks follow unless the connection skips them. SELECT
	 * INTO is rejected when passthrough checking is on and the connection lacks capability 512.
	 */
	@Override // JalraTor.BaseStatement2
	protected void verifyPassthrough() throws Exception
	{
		super.verifyPassthrough();

		if (!connection.isQualifierCheckSkipped())
		{
			verifyQualifiers();
		}

		// Validate options for SELECT INTO <table>.
		//   --if the option is supported, skip further processing.
		if (checkPassthrough && (parser.getStatementType() == StatementType.SELECTINTO))
		{
			if (!connection.hasCapability(512))
			{
				throw createOperationException("SelectIntoStatement", "SELECTINTO");
			}
		}
	}

	@Override // JalraTor.BaseStatement2
	protected void prepare() throws Exception
	{
		// A mode chosen earlier through setCacheMode is kept. Auto-cache needs both no GetDeleted
		// clause and the autocache property set to true; anything else gives direct mode.
		if (cacheMode == MODE_NONE)
		{
			if (parser.getGetDeleted() == null && provider.getBooleanProperty("autocache", false))
			{
				cacheMode = MODE_AUTOCACHE;
			}
			else
			{
				cacheMode = MODE_DIRECT;
			}
		}

		// Only queries with a select column list get aliases for their unnamed columns. That
		// aliasing comes before normalization with the FormulaAlias and Distinct options.
		if (parser.getSelect() != null && parser.getSelect().getColumns() != null)
		{
			UnnamedColumnAliaser renamer = new UnnamedColumnAliaser();
			renamer.modify(parser);
			normalizeQueryWith(parser, NormalizationOption.buildNormalizationOption(new String[] { "FormulaAlias", "Distinct" }));
		}
		// Offline settings skip the base preparation.
		if (!settings.isOffline())
		{
			super.prepare();
		}

	}

	/**
	 * Executes the SQL statement and returns a ResultSet as an output.
	 * 
	 * @return The resulting ResultSet from the execution of the SQL statement.
	 */
	@Override // JalraTor.BaseStatement2
	protected IResultSet executeQuery3() throws Exception
	{
		// A schema-only request falls through to the data paths below in two cases. One is when
		// the source itself supports schema-only queries. The other is when a function-backed
		// query is not a top-level ExecSp call, or that call returns null.
		boolean isQueryKind = QueryKind.isSchemaOnly(executionMode);

		if (isQueryKind)
		{
			// isFunctionBacked looks through nested subqueries, but only a top-level table named
			// ExecSp, in any case, is executed here.
			if (isFunctionBacked(parser.getSelect()))
			{
				if (parser.getSelect() != null && parser.getSelect().getTable() != null)
				{
					SqlTable extab = parser.getSelect().getTable();
					if (StringUtils3.equalsIgnoreCase("ExecSp", extab.getName()))
					{
						IResultSet rs = executeFunctionTable();
						if (rs != null)
						{
							return rs;
						}
					}
				}

			}
			else if (!provider.getBooleanOption(DbOptions.SupportSchemaOnlyQuery, false))
			{
				// a query without a table may only select constants
				if (parser.getSelect() != null && parser.getSelect().getTableName().equals(""))
				{
					// Any non-constant column raises the missing-table error: SELECT 1, 'a'
					// passes, but SELECT x fails.
					for (SqlColumn column : parser.getSelect().getColumns())
					{
						if (!SqlUtilities.isConstantColumn(column))
						{
							throw ErrorFactory4.createError("Core",
									ErrorFactory4.localize("The table name is not specified."), new Object[0]);
						}
					}
					// The statement's columns are resolved against an empty base with no columns.
					// Source function resolution is disabled and aliases are off.
					IResultSet empty = new ResultSetBuilder2(provider, null).withData(new ColumnInfo[0],
							new Vector<Vector>()).getResultSet();
					SqlEvalContext context = new SqlEvalContext(provider, null, new ColumnInfo[0]);
					context.setOption(DbOptions.SourceResolvesFunctions, "Disable");
					StatementResultSet ers = new StatementResultSet(provider, parser.getStatement(), empty);
					ers.setColumnResolver(new ColumnResolver(empty.getMetadata()));
					ers.setContext(context);
					ers.setUseAliases(false);
					ers.prepare();
					return ers;
				}

				// resolve the schema of the selected columns without querying data
				SqlParser query = this.parser;
				ColumnMetaCollector collector = new ColumnMetaCollector(provider.getBooleanOption(DbOptions.FlexibleSchema, false));
				// Detailed collection is turned on only for join queries.
				collector.setDetailed(query.getStatement().isJoinQuery());
				collector.setPseudoFilter(connection.getPseudoColumnFilter());
				SqlCollection columns = query.getStatement().getColumns();
				StatementAnalyzer resolver = new StatementAnalyzer(provider, query.getStatement());
				for (int i = 0; i < columns.size(); i++)
				{
					resolver.analyzeColumn((SqlColumn) columns.get(i), collector);
					// Checked after each column so that analysis stops at the first column the
					// collector fails on.
					if (collector.getLastException() != null)
					{
						throw collector.getLastException();
					}
				}
				// procedureTable is non-null only if an earlier ExecSp execution on this statement
				// parsed one. In that case executeParsed builds the schema with that procedure
				// table.
				if (procedureTable == null)
				{
					return new ResultSetBuilder2(provider, null).withData(collector.getCollector().toArray(),
							new Vector<Vector>()).getResultSet();
				}
				return new ResultSetBuilder2(provider, null).executeParsed(this.parser,
						collector.getCollector(), null, procedureTable);
			}
		}

		// Function-valued tables always go through a passthrough data access over this connection,
		// bypassing the cache, unless the settings are offline.
		if (!settings.isOffline() && isFunctionValueQuery(parser))
		{
			// create a DataAccess around this connection
			IDataAccess dataAccess = new PassthroughDataAccess2(connection, provider.getDataAccess());

			SQLQuery q = new SQLQuery(parser, getResultSetType(), null, null);
			
			// Prepare SQLQuery for the DataAccess
			statement = dataAccess.createStatement(q);

			return dataAccess.executeQuery(statement, this.parameters, getExecutionMode());
		}
		else if (batchMode)
		{
			// No data is fetched here. The execution statement is applied to an empty cached
			// result set that carries the table cache's columns.
			SqlParser exQuery = this.getExecutionParser();
			CachedResultSet2 crs = new CachedResultSet2(provider, exQuery.getStatement(), new ArrayList<>());
			crs.setSchemaColumns(this.tableCache);

			return new ResultSetBuilder2(provider, crs).applyStatement(new SqlFormulaBuilder(),
					exQuery.getStatement(), true).getResultSet();
		}
		else
		{
			// The user views schema name defaults to UserViews when the connection property is
			// unset or empty.
			String cSchemaName = connection.getConnectionProperty("UserViewsSchemaName");
			if (StringUtils3.isNullOrEmpty(cSchemaName))
			{
				cSchemaName = "UserViews";
			}
			SchemaMatchModifier simod = new SchemaMatchModifier(cSchemaName);

			// Flags whether any table's schema equals the views schema, ignoring case.
			simod.modify(parser);
			// Auto-cache applies only to data queries that touch no user-view table while the mode
			// is MODE_AUTOCACHE.
			if (!isQueryKind && !simod.isSchemaMatched() && cacheMode == MODE_AUTOCACHE)
			{
				// replicate the source tables into the local cache before executing
				SqlCollection srcTables = SqlUtilities.getSourceTables(parser.getStatement());
				// Any replication failure is rewrapped with advice to delete the cache data or
				// disable AutoCache, keeping the original as cause.
				try
				{
					for (int i = 0; i < srcTables.size(); i++)
					{
						cacheTable((SqlTable) srcTables.get(i));
					}
				}
				catch (Exception e)
				{
					throw ErrorFactory4.createWithCause("QueryStatement",
							"AutoCache execution failed. Please delete the cache data or disable AutoCache and try again. Error:{0}",
							e, new Object[] { StringUtils3.getErrorMessage(e) });
				}
				CacheQueryExecutor cqe = new CacheQueryExecutor();
				// The clone is rewritten for the cache so that the original parser keeps the
				// source names used later to rebuild column metadata.
				SqlParser c = (SqlParser) parser.clone();
				ReplicateContext rctx = ReplicateContext.create(provider.getSettings().getCacheOptions(), null, null);
				int srccnt = srcTables.size();
				Hashtable<String, String> mcolnames = new Hashtable<String, String>();
				Hashtable<String, ColumnInfo> colsCache = new Hashtable<String, ColumnInfo>();

				ColumnMappingModifier colmod = new ColumnMappingModifier();

				// Each source column gets a name limited by maxNameLength, folded when the cache
				// is not case-sensitive. mcolnames is passed into each later normalizeName call
				// and maps table full name plus [column] to the chosen name. colsCache maps the
				// chosen name back to the source column info.
				for (int i = 0; i < srccnt; i++)
				{
					SqlTable nt = (SqlTable) srcTables.get(i);
					CachedColumns collist = ConnectionStringParser.getColumns(provider, nt.getCatalog(), nt.getSchema(),nt.getName());
					int cnt = collist.size();
					for (int ci = 0; ci < cnt; ci++)
					{
						ColumnInfo col = (ColumnInfo) collist.get(ci);
						String colname = AliasGenerator.normalizeName(mcolnames, nt, col.getColumnName(),
								rctx.maxNameLength, !rctx.caseSensitive);
						mcolnames.put(StringUtils3.normalizeKey(nt.getFullName() + "[" + col.getColumnName() + "]"), colname);
						colsCache.put(colname, col);
						colmod.addAliasRule(nt.getCatalog(), nt.getSchema(), nt.getName(), col.getColumnName());
						colmod.addRenameRule(nt.getCatalog(), nt.getSchema(), nt.getName(), col.getColumnName(),
								colname);
					}
				}
				// Rewrites the clone's column references to the chosen names, then applies the
				// schema filter with qualify flags 1.
				colmod.modify(c);

				SchemaFilterModifier sfilter = new SchemaFilterModifier();
				sfilter.setQualifyFlags(1);
				sfilter.modify(c);

				// The cached query runs against the session cache data access with result set type
				// 1.
				cqe.setConnection(connection);

				cqe.setParser(c);
				cqe.setResultSetType(1);
				cqe.updateTable();
				cqe.setDataAccess(provider.getSessionCache(false));

				IResultSet sors = cqe.execute(this.parameters);
				ColumnInfo[] colinf = sors.getMetadata();

				ColumnInfo[] resultColumnInfo = new ColumnInfo[colinf.length];

				SqlParser parser = this.parser;
				// Star queries are expanded so that selcols matches the cache result columns,
				// which the loop below reads by position.
				if (this.parser.getSelect() != null && this.parser.getSelect().isAsteriskQuery())
				{
					parser = SqlWildcardResolver.applyMetaQueryFilter(this.parser, this);
				}

				SqlCollection selcols = parser.getStatement().getColumns();
				for (int i = 0; i < colinf.length; i++)
				{
					SqlColumn selcol = (SqlColumn) selcols.get(i);
					ColumnInfo ci = colinf[i];
					// A result column whose name is not a chosen source column name keeps the
					// cache metadata with no table. Otherwise the source column info is restored
					// with its table name, plus the select's table alias or, when there is no
					// table, the table name.
					ColumnInfo bci = colsCache.get(ci.getColumnName());
					if (bci == null)
					{
						String colAlias = (selcol.hasAlias() ? selcol.getAlias() : selcol
								.getColumnName());
						resultColumnInfo[i] = MetaInfo.createFrom(i, null, null, selcol.getColumnName(),
								colAlias, ci);
					}
					else
					{
						String colAlias = (selcol.hasAlias() ? selcol.getAlias() : selcol
								.getColumnName());
						String tabAlias = (selcol.getTable() == null ? bci.getTableName() : selcol
								.getTable().getAlias());
						resultColumnInfo[i] = MetaInfo.createFrom(i, bci.getTableName(), tabAlias,
								selcol.getColumnName(), colAlias, bci);
					}
				}

				// The cached rows are exposed under the rebuilt source metadata.
				return new ColumnMappedResultSet(provider, sors, resultColumnInfo);
			}
			else
			{
				// Used when auto-cache does not apply or the query touches a user-view table.
				return executeUncached();
			}
		}
	}

	@Override
	public void normalizeQuery(SqlParser parser) throws Exception
	{
		super.normalizeQuery(parser);
	}

	/**
	 * Replicates one source table into the cache by running a REPLICATE statement for it as a
	 * ReplicateCommand. An initial load is requested when the connection lists no such table.
	 * Cache tolerance comes from CacheTolerance, defaulting to 600. A missing cache driver or
	 * cache connection falls back to the provider settings.
	 */
	private void cacheTable(SqlTable table) throws Exception
	{
		SqlBuilder builder = SqlBuilder.createBuilder();

		SqlReplicateStatement sreplicate = new SqlReplicateStatement(null);

		sreplicate.setTable(table);

		builder.setStatement(sreplicate);

		ReplicateCommand creplicate = new ReplicateCommand(false);

		creplicate.setConnection(this.connection);
		creplicate.setParser(SqlParser.Parse(builder.build()));
		creplicate.setResultSetType(1);
		creplicate.updateTable();

		if (this.connection.getTables(table.getCatalog(), table.getSchema(), table.getName()).length == 0
				&& creplicate.options != null)
		{
			creplicate.options.initialLoad = true;
		}

		creplicate.cacheTolerance = provider.getIntProperty("CacheTolerance", 600);

		if (creplicate.options != null && StringUtils3.isNullOrEmpty(creplicate.options.cacheDriver))
		{
			creplicate.options.cacheDriver = provider.getSettings().getCacheDriver();
		}

		if (creplicate.options != null && StringUtils3.isNullOrEmpty(creplicate.options.cacheConnection))
		{
			creplicate.options.cacheConnection = provider.getSettings().getCacheConnection();
		}

		creplicate.execute(new QueryParameterCollection());
	}

	protected SqlParser getExecutionParser() throws Exception
	{
		return prepareParser((String) null);
	}

	/**
	 * Loads the table cache first. It returns the parser itself or, for a star query, the result
	 * of applyMetaQueryFilter.
	 */
	protected SqlParser prepareParser(String cacheDatabase) throws Exception
	{
		getTableCache();

		SqlParser parser = this.parser;
		if (this.parser.getSelect() != null && this.parser.getSelect().isAsteriskQuery())
		{
			parser = SqlWildcardResolver.applyMetaQueryFilter(this.parser, this);
		}

		return parser;
	}

	/**
	 * Subclasses supply the direct execution used when auto-cache does not apply.
	 */
	protected abstract IResultSet executeUncached() throws Exception;

	/**
	 * Parses procedureTable from the first value of the ExecSp table function, failing when it has
	 * no values, then executes that procedure over this connection.
	 */
	private IResultSet executeFunctionTable() throws Exception
	{
		if (parser.getSelect() != null)
		{
			SqlTable extab = parser.getSelect().getTable();
			if (extab != null && extab.isFunctionValueTable() && StringUtils3.equalsIgnoreCase("ExecSp", extab.getName()))
			{
				SqlCollection values = extab.getTableValueFunction().getValues();
				if (values == null || values.size() <= 0)
				{
					throw ErrorFactory4.createError("ExecSP",
							"There are no parameters specified in the ExecSP TableValueFunction.", new Object[0]);
				}
				procedureTable = ExecSpQuery.parseProcedureTable((SqlExpression) values.get(0));
			}
		}

		return ExecSpQuery.executeProcedure(this.connection, parser, procedureTable);
	}

	/**
	 * Follows nested subqueries down to the innermost table and is true only when that table is
	 * function-valued, so a SELECT from a subquery over a table function counts.
	 */
	private static boolean isFunctionBacked(SqlQueryStatement qs)
	{
		if (qs != null)
		{
			SqlTable table = qs.getTable();
			if (table != null)
			{
				if (table.isNestedQueryTable())
				{
					return isFunctionBacked(table.getQuery());
				}
				else if (table.isFunctionValueTable())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike isFunctionBacked, checks only the top-level table without descending into subqueries.
	 */
	private static boolean isFunctionValueQuery(SqlParser parser)
	{
		if (parser.getSelect() != null)
		{
			SqlTable extab = parser.getSelect().getTable();
			if (extab != null && extab.isFunctionValueTable())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes each table to the base modifier while recording whether any has the given schema,
	 * ignoring case. matched is never reset, so one instance serves one modify pass.
	 */
	class SchemaMatchModifier extends SqlModifier
	{

		private boolean matched;
		private String schemaName;

		public SchemaMatchModifier(String schemaName)
		{
			this.schemaName = schemaName;
			this.matched = false;
		}

		public boolean isSchemaMatched()
		{
			return matched;
		}

		@Override
		protected SqlTable modifyTable(SqlTable table) throws Exception
		{
			if (StringUtils3.equalsIgnoreCase(table.getSchema(), schemaName))
			{
				matched = true;
			}
			return super.modifyTable(table);
		}

	}
}
