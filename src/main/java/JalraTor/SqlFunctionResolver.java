/*
 * Maps SQL function names to IFunction objects drawn from several sources. These are an optional
 * resolver supplied by the connection, a static builtin map, a per-instance cache of server-side
 * functions built from a connection option plus a static global list, and user and registered
 * tables that parent and child resolvers share. resolveFormulaFunction decides whether a formula
 * runs locally (lookup mode 1) or is sent to the server (mode 2), based on the precedence option
 * and on canPushDown. init must run before lookups so that the source resolver and precedence are
 * set; forStatement returns an initialized per-statement child.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluation;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public final class SqlFunctionResolver implements IFunctionResolver {
	/**
	 * Static and shared by every instance, with uppercase keys. A later call to registerBuiltins
	 * replaces the whole map, which drops anything addGlobalFunction had put into it.
	 */
	private static TreeMap<String, IFunction> builtinFunctions;
	/**
	 * Created on the first server-side addGlobalFunction call. Each instance copies it into its
	 * own cache once, so a function added after that cache is built is not seen by that instance.
	 */
	private static java.util.List<IFunction> serverSideFunctions;
	private Hashtable<String, IFunction> serverFunctionCache;
	/**
	 * Shared by reference with the parent or child resolver only if the table already existed at
	 * sharing time; a table created lazily afterwards belongs to one resolver alone.
	 */
	private Hashtable<String, IFunction> userFunctions;
	private Hashtable<String, IFunction> registeredFunctions;
	/**
	 * When false, lookup skips the registeredFunctions fallback.
	 */
	private boolean useParentFunctions = true;
	private SqlStatement statement;
	private ExtendedDataConnection connection;
	private IFunctionResolver sourceResolver;
	/**
	 * Holds the SourceResolvesFunctions option, such as WithoutPrecedence, Disable, FullFunction
	 * or UnregisteredFunction. It stays null until init runs.
	 */
	private String precedence;
	private boolean supportsSeparateParams;

	static {
		// Runs once, when the class loads.
		registerBuiltins();
	}

	public SqlFunctionResolver(ExtendedDataConnection connection) {
		this(connection, null);
	}

	/**
	 * The statement stays null here, so resolveFormulaFunction treats formulas from this resolver
	 * as having no table.
	 */
	public SqlFunctionResolver(ExtendedDataConnection connection, SqlFunctionResolver parent) {
		this.connection = connection;
		if (parent != null) {
			this.registeredFunctions = parent.registeredFunctions;
			this.userFunctions = parent.userFunctions;
		}
	}

	public void init() {
		this.sourceResolver = (IFunctionResolver) this.connection.getByClass(IFunctionResolver.class);
		this.precedence = this.connection.getStringOption(DbOptions.SourceResolvesFunctions, "WithoutPrecedence");
		this.supportsSeparateParams = this.connection.getBooleanOption(DbOptions.SupportServerFuncWithSeparateParams, false);
	}

	public static void registerBuiltins() {
		builtinFunctions = FunctionMapFactory.create();
		builtinFunctions.put("CASE", new CaseFunction());
		builtinFunctions.put("CAST", new CastFunction());
		builtinFunctions.put("ISNULL", new IsNullFunction2());
		builtinFunctions.put(ExpressionFunction.FUNCTION_NAME, new ExpressionFunction());
		builtinFunctions.put("SCOPE_IDENTITY", new ScopeIdentityFunction());
		builtinFunctions.put("SYSTEM_VARIABLE", new SystemVariableFunction());
	}

	/**
	 * The child shares only the user and registered tables. Its server cache is rebuilt lazily,
	 * and init re-reads the options from the connection.
	 */
	public SqlFunctionResolver forStatement(SqlStatement statement) {
		SqlFunctionResolver resolver = new SqlFunctionResolver(this.connection);
		resolver.init();
		resolver.userFunctions = this.userFunctions;
		resolver.registeredFunctions = this.registeredFunctions;
		resolver.useParentFunctions = this.useParentFunctions;
		resolver.statement = statement;
		return resolver;
	}

	/**
	 * Server-side functions are appended to the list and are not keyed here. When
	 * getServerFunctionCache copies the list in order, a later entry with the same name replaces
	 * an earlier one; a builtin with the same name as an existing one is overwritten at once.
	 */
	public static void addGlobalFunction(IFunction function) {
		String name = function == null ? null : function.getName();
		if (StringUtils3.isNullOrEmpty(name)) {
			return;
		} else {
			name = name.toUpperCase();
			if (function.isServerSideFunction()) {
				if (serverSideFunctions == null) {
					serverSideFunctions = new ArrayList<>();
				}

				serverSideFunctions.add(function);
			} else {
				builtinFunctions.put(name, function);
			}
		}
	}

	/**
	 * A second function with the same name, compared without case, replaces the first.
	 */
	public void addUserFunction(IFunction function) {
		String functionName = function == null ? null : function.getName();
		if (StringUtils3.isNullOrEmpty(functionName)) {
			return;
		} else {
			functionName = functionName.toUpperCase();
			if (this.userFunctions == null) {
				this.userFunctions = new Hashtable<>();
			}

			this.userFunctions.put(functionName, function);
		}
	}

	public void setUseParentFunctions(boolean value) {
		this.useParentFunctions = value;
	}

	@Override
	public IFunction lookup(String functionName, int startupMode, String precedence) {
		if (precedence == null) {
			precedence = this.precedence;
		}

		IFunction function = null;
		if (this.sourceResolver != null) {
			try {
				function = this.sourceResolver.lookup(functionName, startupMode, precedence);
				if (function != null) {
					return function;
				}
			} catch (Exception e) {
			}
		}

		Hashtable<String, IFunction> serverFunctions = this.getServerFunctionCache();
		String name = functionName.toUpperCase();
		if (startupMode == 1) {
			if (builtinFunctions.containsKey(name)) {
				return builtinFunctions.get(name);
			}
		} else if (startupMode == 2) {
			if (serverFunctions.containsKey(name)) {
				return serverFunctions.get(name);
			}

			// FullFunction makes a default for any name missing from the cache, so mode 2 never
			// reaches the user or registered tables. UnregisteredFunction does this only for names
			// that are not builtins.
			if (StringUtils3.equalsIgnoreCase("FullFunction", precedence)) {
				return createDefaultFunction(functionName);
			}

			if (StringUtils3.equalsIgnoreCase("UnregisteredFunction", precedence) && !builtinFunctions.containsKey(name)) {
				return createDefaultFunction(functionName);
			}
		} else if (startupMode == 0) {
			// WithoutPrecedence checks builtins before server functions, and Disable checks
			// builtins only.
			if (StringUtils3.equalsIgnoreCase("WithoutPrecedence", precedence)) {
				if (builtinFunctions.containsKey(name)) {
					return builtinFunctions.get(name);
				}

				if (serverFunctions.containsKey(name)) {
					return serverFunctions.get(name);
				}
			} else if (StringUtils3.equalsIgnoreCase("Disable", precedence)) {
				if (builtinFunctions.containsKey(name)) {
					return builtinFunctions.get(name);
				}
			} else {
				if (serverFunctions.containsKey(name)) {
					return serverFunctions.get(name);
				}

				if (builtinFunctions.containsKey(name)) {
					return builtinFunctions.get(name);
				}
			}
		}

		if (this.userFunctions != null && this.userFunctions.containsKey(name)) {
			function = this.userFunctions.get(name);
		}

		if (function == null && this.useParentFunctions && this.registeredFunctions != null
				&& this.registeredFunctions.containsKey(name)) {
			function = this.registeredFunctions.get(name);
		}

		// In mode 1 a server-side user or registered function is dropped and null is returned; in
		// mode 2 the found function is returned whether or not it is server-side.
		if (function != null) {
			if (startupMode == 1 && function.isServerSideFunction()) {
				function = null;
			} else if (startupMode == 2 && !function.isServerSideFunction()) {
				return function;
			}
		}

		return function;
	}

	@Override
	public IFunction resolveFunction(SqlFormulaColumn formula) throws Exception {
		if (this.sourceResolver != null) {
			IFunction function = this.sourceResolver.resolveFunction(formula);
			if (function != null) {
				return function;
			}
		}

		return resolveFormulaFunction(this, this.connection.getQueryEvaluation(), this.statement, formula, this.precedence);
	}

	@Override
	public void register(IFunction function) throws Exception {
		String functionName = function == null ? null : function.getName();
		if (StringUtils3.isNullOrEmpty(functionName)) {
			return;
		} else {
			String upperName = functionName.toUpperCase();
			if (this.lookup(functionName, 0, this.precedence) != null) {
				throw new ConnectorException("Functions",
						ErrorFactory4.format("The function '{0}' already exists.", new Object[] { functionName }));
			} else {
				if (this.registeredFunctions == null) {
					this.registeredFunctions = new Hashtable<>();
				}

				this.registeredFunctions.put(upperName, function);
			}
		}
	}

	/**
	 * Built once per instance. Names from the ServerSideFunctions option are added first, each as
	 * a default function, with the first spelling kept. Entries from the global list come next and
	 * override them: an option "sum" becomes key SUM with the aggregate default, and a global
	 * function named "Sum" then replaces it.
	 */
	public Hashtable<String, IFunction> getServerFunctionCache() {
		if (this.serverFunctionCache == null) {
			this.serverFunctionCache = new Hashtable<>();
			String[] functionNames = this.connection.getStringArrayOption(DbOptions.ServerSideFunctions, (String[]) null);

			for (int index = 0; functionNames != null && index < functionNames.length; ++index) {
				String newName = functionNames[index].toUpperCase();
				if (!this.serverFunctionCache.containsKey(newName)) {
					this.serverFunctionCache.put(newName, createDefaultFunction(newName));
				}
			}

			if (serverSideFunctions != null) {
				for (int index = 0; index < serverSideFunctions.size(); ++index) {
					IFunction function = serverSideFunctions.get(index);
					if (function != null) {
						String name = function.getName();
						if (!StringUtils3.isNullOrEmpty(name)) {
							this.serverFunctionCache.put(name.toUpperCase(), function);
						}
					}
				}
			}
		}

		return this.serverFunctionCache;
	}

	public boolean supportsSeparateParams() {
		return this.supportsSeparateParams;
	}

	/**
	 * isNoTable is true when there is no statement, the statement has no table, or SqlUtilities
	 * reports the table as no-table. With Disable, fresh builtins are used. With FullFunction and
	 * a real table, or the SupportNoTableQuery config, a server lookup is done with a default as
	 * fallback. Otherwise canPushDown picks mode 2 or mode 1.
	 */
	public static IFunction resolveFormulaFunction(SqlFunctionResolver functionResolver, IQueryEvaluation queryEval,
			SqlStatement statement, SqlFormulaColumn formula, String precedence) throws Exception {
		String functionName = formula.getColumnName();
		boolean supportNoTableQuery = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.SupportNoTableQuery,
				false);
		boolean isNoTable = statement == null ? true
				: statement.getTable() == null || SqlUtilities.isNoTable(statement.getTable().getName());
		IFunction function = null;
		if (precedence != null && precedence.equalsIgnoreCase("Disable")) {
			function = createBuiltinFunction(functionResolver, functionName, isNoTable);
		} else if (precedence != null && precedence.equalsIgnoreCase("FullFunction")
				&& (!isNoTable || supportNoTableQuery)) {
			try {
				function = functionResolver.lookup(functionName, 2, null);
			} catch (Exception e) {
			}

			if (function == null) {
				function = createDefaultFunction(functionName);
			}
		} else if (canPushDown(functionResolver, queryEval, statement, formula)) {
			function = functionResolver.lookup(functionName, 2, null);
		} else {
			function = functionResolver.lookup(functionName, 1, null);
		}

		// When UnregisteredFunction finds nothing, a generic server-side function is created under
		// the uppercased name, under the same table condition as FullFunction.
		if (function == null && precedence != null && precedence.equalsIgnoreCase("UnregisteredFunction")) {
			if (!isNoTable || supportNoTableQuery) {
				function = new ServerSideFunction(functionName.toUpperCase(), -99, 0, 1000);
			}
		}

		return function;
	}

	/**
	 * A known function that is not server-side is never pushed down, and a server-side aggregate
	 * is always pushed down. Otherwise the whole statement is checked with queryEval. Then every
	 * nested formula parameter must also pass, which re-runs that check for each nesting level;
	 * parameters that are not formulas are not inspected here.
	 */
	private static boolean canPushDown(SqlFunctionResolver functionResolver, IQueryEvaluation queryEval,
			SqlStatement statement, SqlFormulaColumn formula) throws Exception {
		IFunction function = functionResolver.lookup(formula.getColumnName(), 0, null);
		if (function != null) {
			if (!function.isServerSideFunction()) {
				return false;
			}

			if (function.isAggregateFunction()) {
				return true;
			}
		}

		List elements = null;
		if (statement != null) {
			DataStatement dataStatement = new DataStatement(functionResolver.connection,
					new SQLQuery(new SqlParser(statement), 1));
			elements = queryEval.canExecute(dataStatement).getUnsupportedElements();
		}

		boolean unsupported = elements != null && elements.contains(formula);
		if (unsupported || containsAggregateOverSameSource(functionResolver, formula, elements,
				functionResolver.supportsSeparateParams(), statement)) {
			return false;
		} else {
			SqlCollection parameters = formula.getParameters();

			for (int index = 0; index < parameters.size(); ++index) {
				SqlExpression parameter = (SqlExpression) parameters.get(index);
				if (parameter instanceof SqlFormulaColumn) {
					SqlFormulaColumn nested = (SqlFormulaColumn) parameter;
					if (!canPushDown(functionResolver, queryEval, statement, nested)) {
						return false;
					}
				}
			}

			return true;
		}
	}

	/**
	 * Returns true when, without separate-parameter support, column parameters come from different
	 * aliases, as in f(a.x, b.y). It also returns true when a column resolves to an aggregate
	 * formula in a nested query.
	 */
	private static boolean containsAggregateOverSameSource(IFunctionResolver resolver, SqlFormulaColumn formula,
			List<Object> errors, boolean supportSepParams, SqlStatement statement) {
		String alias = null;
		SqlCollection parameters = formula.getParameters();

		for (int index = 0; index < parameters.size(); ++index) {
			SqlExpression parameter = (SqlExpression) parameters.get(index);
			if (parameter instanceof SqlGeneralColumn) {
				SqlGeneralColumn column = (SqlGeneralColumn) parameter;
				SqlTable table = column.getTable();
				if (table != null) {
					table.getQuery();
					// Without separate-parameter support, all columns must come from one table alias
					if (!supportSepParams) {
						if (alias != null) {
							if (!StringUtils3.equalsIgnoreCase(alias, table.getAlias())) {
								return true;
							}
						} else {
							alias = table.getAlias();
						}
					}
				}

				SqlExpression source = resolveColumnSource(column, statement);
				if (source instanceof SqlFormulaColumn) {
					SqlFormulaColumn sourceFormula = (SqlFormulaColumn) source;
					IFunction function = resolver.lookup(sourceFormula.getColumnName(), 0, (String) null);
					if (function != null && function.isAggregateFunction()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Only SELECT statements with an aliased column table are searched. FROM tables are checked
	 * before joins, looking for a nested query with that alias and a column matching the outer
	 * column's alias. Example: in SELECT f(t.total) FROM (SELECT SUM(x) AS total ...) t, the SUM
	 * formula is returned. If nothing matches, the column itself is returned.
	 */
	private static SqlExpression resolveColumnSource(SqlGeneralColumn column, SqlStatement statement) {
		if (!(statement instanceof SqlSelectStatement)) {
			return column;
		} else if (column.getTable() != null && !StringUtils3.isNullOrEmpty(column.getTable().getAlias())) {
			String alias = column.getTable().getAlias();
			SqlCollection tables = ((SqlSelectStatement) statement).getTables();

			SqlTable sqlTable;
			for (int index = 0; index < tables.size(); ++index) {
				sqlTable = (SqlTable) tables.get(index);
				if (sqlTable.isNestedQueryTable()) {
					if (StringUtils3.equalsIgnoreCase(sqlTable.getAlias(), alias)) {
						SqlQueryStatement query = sqlTable.getQuery();
						SqlColumn found = findColumnByAlias(column.getAlias(), query.getColumns());
						if (found != null) {
							return found;
						}
					}
				}
			}

			SqlCollection joins = ((SqlSelectStatement) statement).getJoins();

			for (int index = 0; index < joins.size(); ++index) {
				SqlJoin join = (SqlJoin) joins.get(index);
				if (join.getTable().isNestedQueryTable()) {
					if (StringUtils3.equalsIgnoreCase(join.getTable().getAlias(), alias)) {
						SqlQueryStatement query = join.getTable().getQuery();
						SqlColumn found = findColumnByAlias(column.getAlias(), query.getColumns());
						if (found != null) {
							return found;
						}
					}
				}
			}

			return column;
		} else {
			return column;
		}
	}

	/**
	 * Returns the first column whose alias matches, ignoring case, and returns null for an empty
	 * alias or an empty collection.
	 */
	private static SqlColumn findColumnByAlias(String alias, SqlCollection<SqlColumn> columns) {
		if (!StringUtils3.isNullOrEmpty(alias) && columns != null && columns.size() != 0) {
			for (int index = 0; index < columns.size(); ++index) {
				if (StringUtils3.equalsIgnoreCase(alias, columns.get(index).getAlias())) {
					return columns.get(index);
				}
			}

			return null;
		} else {
			return null;
		}
	}

	@Override
	public boolean isServerSideFunction(SqlTable sqlTable, SqlFormulaColumn formula) {
		if (this.sourceResolver != null && this.sourceResolver.isServerSideFunction(sqlTable, formula)) {
			return true;
		} else {
			try {
				IFunction function = this.resolveFunction(formula);
				return function != null && function.isServerSideFunction();
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Each call creates fresh instances, and aggregates receive !isNoTable. Any other name goes
	 * through a mode 1 lookup, which still consults the source resolver and the user and
	 * registered tables.
	 */
	private static IFunction createBuiltinFunction(IFunctionResolver functionResolver, String functionName,
			boolean isNoTable) throws Exception {
		if (functionName.equalsIgnoreCase("CAST")) {
			return new CastFunction();
		} else if (functionName.equalsIgnoreCase("CASE")) {
			return new CaseFunction();
		} else if (functionName.equalsIgnoreCase("ISNULL")) {
			return new IsNullFunction2();
		} else if (functionName.equalsIgnoreCase("COUNT")) {
			return new CountFunction(!isNoTable);
		} else if (functionName.equalsIgnoreCase("COUNT_BIG")) {
			return new CountBigFunction(!isNoTable);
		} else if (functionName.equalsIgnoreCase("SUM")) {
			return new SumFunction(!isNoTable);
		} else if (functionName.equalsIgnoreCase("AVG")) {
			return new AverageFunction(!isNoTable);
		} else if (functionName.equalsIgnoreCase("MIN")) {
			return new MinFunction(!isNoTable);
		} else if (functionName.equalsIgnoreCase("MAX")) {
			return new MaxFunction(!isNoTable);
		} else {
			return (functionName.equalsIgnoreCase("STRING_AGG") ? new StringAggFunction(!isNoTable)
					: functionResolver.lookup(functionName, 1, (String) null));
		}
	}

	/**
	 * Same choices as createBuiltinFunction with the flag fixed to false. The fallback does not
	 * uppercase the name, unlike lookup.
	 */
	public static IFunction getBuiltinFunction(String functionName) {
		if (functionName.equalsIgnoreCase("CAST")) {
			return new CastFunction();
		} else if (functionName.equalsIgnoreCase("CASE")) {
			return new CaseFunction();
		} else if (functionName.equalsIgnoreCase("ISNULL")) {
			return new IsNullFunction2();
		} else if (functionName.equalsIgnoreCase("COUNT")) {
			return new CountFunction(false);
		} else if (functionName.equalsIgnoreCase("COUNT_BIG")) {
			return new CountBigFunction(false);
		} else if (functionName.equalsIgnoreCase("SUM")) {
			return new SumFunction(false);
		} else if (functionName.equalsIgnoreCase("AVG")) {
			return new AverageFunction(false);
		} else if (functionName.equalsIgnoreCase("MIN")) {
			return new MinFunction(false);
		} else if (functionName.equalsIgnoreCase("MAX")) {
			return new MaxFunction(false);
		} else {
			return builtinFunctions.containsKey(functionName) ? builtinFunctions.get(functionName) : null;
		}
	}

	/**
	 * The aggregates and CASE, CAST, EXPR and ISNULL get fixed server-side forms. Any other name
	 * becomes a generic ServerSideFunction; its -99 return type is replaced by a builtin's return
	 * type when a builtin of that name, matched as given, reports something other than -99.
	 */
	public static IFunction createDefaultFunction(String functionName) {
		IFunction function;
		if (functionName.equalsIgnoreCase("SUM")) {
			function = new ServerSideFunction("SUM", -99, 1, 1, true);
		} else if (functionName.equalsIgnoreCase("AVG")) {
			function = new ServerSideFunction("AVG", -99, 1, 1, true);
		} else if (functionName.equalsIgnoreCase("MIN")) {
			function = new ServerSideFunction("MIN", -99, 1, 1, true);
		} else if (functionName.equalsIgnoreCase("MAX")) {
			function = new ServerSideFunction("MAX", -99, 1, 1, true);
		} else if (functionName.equalsIgnoreCase("COUNT")) {
			function = new ServerSideFunction("COUNT", 4, 0, 1, true);
		} else if (functionName.equalsIgnoreCase("COUNT_BIG")) {
			function = new ServerSideFunction("COUNT_BIG", -5, 1, 1, true);
		} else if (functionName.equalsIgnoreCase("COUNT_DISTINCT")) {
			function = new ServerSideFunction("COUNT_DISTINCT", 4, 1, 1, true);
		} else if (functionName.equalsIgnoreCase("STRING_AGG")) {
			function = new ServerSideFunction("STRING_AGG", 12, 1, 1, true);
		} else if (functionName.equalsIgnoreCase("CASE")) {
			function = new CaseFunction(true);
		} else if (functionName.equalsIgnoreCase("CAST")) {
			function = new CastFunction(true);
		} else if (functionName.equalsIgnoreCase("EXPR")) {
			function = new ExpressionFunction(true);
		} else if (functionName.equalsIgnoreCase("ISNULL")) {
			function = new IsNullFunction2(true);
		} else {
			int returnType = -99;
			if (builtinFunctions.containsKey(functionName)) {
				IFunction builtin = builtinFunctions.get(functionName);
				if (builtin != null && builtin.getReturnDataType() != -99) {
					returnType = builtin.getReturnDataType();
				}
			}

			function = new ServerSideFunction(functionName, returnType, 0, 255);
		}

		return function;
	}
}
