/*
 * Serves the sys_sqlinfo metadata table: NAME/VALUE rows describing what SQL the current
 * connection supports. queryRows builds every row fresh on each query, from connection capability
 * flags, connection options and driver-wide properties, and then applies one simple WHERE
 * condition, if present, through filterRows. makeRow builds each row against the name-to-index map
 * of the two columns set up in initialize, so initialize must run before any query. Aggregate,
 * operator and capability lists are joined with ", ", while function lists use a bare ",".
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Represents the sql information over whether specific features are supported.
 */
class SqlInfoTable extends AbstractMetaTable {
	/**
	 * NAME sits at this offset and VALUE right after it, both when declared in initialize and when
	 * filled in makeRow.
	 */
	public static final int SQL_INFO_TABLE_COLUMNS_INIT = 0;
	
  public static final int ROW_TYPE_DEFAULT = 1;
	/**
	 * Parallel to aggregateFunctionsUpper: index i names the same function in capability-key form
	 * and in display form, so both arrays must keep the same order and length.
	 */
	public final static String[] aggregateFunctions = {"avg", "count", "max", "min", "sum", "distinct", "countdistinct"};
	public final static String[] aggregateFunctionsUpper = {"AVG", "COUNT", "MAX", "MIN", "SUM", "DISTINCT", "COUNTDISTINCT"};

  public SqlInfoTable() throws Exception {
		super("sys_sqlinfo");
	}
	
	@Override
	public void initialize() throws Exception {
		columns = new ColumnInfo[2];
		columns[0] = createVarcharColumn(SQL_INFO_TABLE_COLUMNS_INIT + 0, "NAME", 255);
		columns[1] = createVarcharColumn(SQL_INFO_TABLE_COLUMNS_INIT + 1, "VALUE", 2000);
		super.initialize();
	}

	@Override
	public List<ResultRow> queryRows(IDataAccess modelManager, SqlQueryStatement query, QueryParameterCollection parameters) throws Exception {
		// The data access object must be a ConnectionWrapper whose connection is a
		// ConnectionContext; any other type makes these casts throw ClassCastException.
		ConnectionContext connectProps = (ConnectionContext) ((ConnectionWrapper) modelManager).getConnection();
		connectProps.getDataAccess();
		
		List<ResultRow> rows = buildSqlInfoRows(connectProps);
		
		// Filtering happens only for a single comparison whose left side is a plain column and
		// whose operator and right side are both present. Criteria of any other shape, or no
		// criteria, return every row.
		SqlConditionNode criteria = query.getCriteria();
		if (criteria instanceof SqlCriteria) {
			SqlCriteria criterion = (SqlCriteria) criteria;
			if (criterion.getLeft() instanceof SqlGeneralColumn && criterion.getOperatorAsString() != null && criterion.getRight() != null) {
				try {
					// The right side is evaluated to a string, so WHERE NAME = 'COUNT' filters on
					// the text COUNT. A failure while resolving or filtering is rewrapped as a
					// ConnectorException that carries the original message and cause.
					return filterRows(criterion.getResolvedLeftName(), criterion.getOperatorAsString(), criterion.getRight().evaluate().getValueAsString(null), rows);
				}
				catch (Exception e) {
				  throw new ConnectorException("", ExceptionText.getMessage(e), e);
				}
			}
		}

		return rows;
	}

	/**
	 * Build the list of rows describing the SQL support capabilities of the driver.
	 */
	private List<ResultRow> buildSqlInfoRows(ConnectionContext connectProps) throws Exception {
		List<ResultRow> rows = new ArrayList<ResultRow>();
		ColumnInfo[] cols = appendColumns(columns, null);
		HashMap<String, Integer> indices = indexColumnsByName(cols);
		
		// indicate which aggregate functions are supported
		if (connectProps.supports("aggs")) {
			rows.add(makeRow(indices, "AGGREGATE_FUNCTIONS", "AVG, COUNT, MAX, MIN, SUM, DISTINCT, COUNTDISTINCT"));
		}
		else {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < aggregateFunctions.length; i++) {
				if (connectProps.supports(aggregateFunctions[i])) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(aggregateFunctionsUpper[i]);
				}
			}
			rows.add(makeRow(indices, "AGGREGATE_FUNCTIONS", sb.toString()));
		}
		
		// indicate whether counting is supported
		rows.add(makeRow(indices, "COUNT", connectProps.supports("count") ? "YES" : "NO"));
		// CREATE_TABLE reports its own name as the positive value instead of YES.
		rows.add(makeRow(indices, "CREATE_TABLE", connectProps.supports("create") ? "CREATE_TABLE" : "NO"));
		// Both quote characters fall back to square brackets when their options are unset.
		rows.add(makeRow(indices, "IDENTIFIER_QUOTE_OPEN_CHAR", connectProps.getStringOption(DbOptions.IdentifierOpenQuote, "[")));
		rows.add(makeRow(indices, "IDENTIFIER_QUOTE_CLOSE_CHAR", connectProps.getStringOption(DbOptions.IdentifierCloseQuote, "]")));
		
		// indicate which operators are supported
		StringBuilder sb = new StringBuilder();
		// getSupportedOperators is called twice here; a null result leaves SUPPORTED_OPERATORS as
		// an empty string.
		if (getSupportedOperators() != null) {
			for (String op : getSupportedOperators()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(op);
			}
		}
		rows.add(makeRow(indices, "SUPPORTED_OPERATORS", sb.toString()));
		
		// indicate if and how group by is supported
		String sGroupBy = "NO";
		// GROUP_BY stays NO without the groupby flag. Otherwise it is NO_RELATION or
		// EQUALS_SELECT, with ", SQL_GB_COLLATE" appended when collation is supported, for example
		// "EQUALS_SELECT, SQL_GB_COLLATE".
		if (connectProps.supports("groupby")) {
			sGroupBy = "";
			if (connectProps.supports("groupbynorelation")) {
				sGroupBy = "NO_RELATION";
			}
			else {
				sGroupBy = "EQUALS_SELECT";
			}
			if (connectProps.supports("groupbycollate")) {
				sGroupBy += ", SQL_GB_COLLATE";
			}
		}
		rows.add(makeRow(indices, "GROUP_BY", sGroupBy));
		
		// list specific outer join capabilities
		String ojCapabilities = "";
		// When both joins and joinsfull are set, joins wins and the shorter LEFT, RIGHT, FULL,
		// INNER list is reported. The same either-flag test chooses NO here and in OUTER_JOINS.
		if (connectProps.supports("joins")) {
			ojCapabilities = "LEFT, RIGHT, FULL, INNER";
		}
		else if (connectProps.supports("joinsfull")) {
			ojCapabilities = "NESTED, LEFT, RIGHT, INNER, NOT_ORDERED, ALL_COMPARISON_OPS";
		}
		rows.add(makeRow(indices, "OJ_CAPABILITIES", connectProps.supports("joins") || connectProps.supports("joinsfull") ? ojCapabilities : "NO"));
		
		// indicate whether outer joins are supported
		rows.add(makeRow(indices, "OUTER_JOINS", connectProps.supports("joins") || connectProps.supports("joinsfull") ? "YES" : "NO"));
		
		// indicate which sub query capabilities are supported
		String subQueryCapabilities = "";
		// subqueriesfull is checked first, so it wins when both flags are set; with neither flag
		// the string stays empty, which is reported as NO.
		if (connectProps.supports("subqueriesfull")) {
			subQueryCapabilities = "COMPARISON, EXISTS, IN, CORRELATED_SUBQUERIES, QUANTIFIED";
		}
		else if (connectProps.supports("subqueries")) {
			subQueryCapabilities = "COMPARISON, EXISTS, IN";
		}
		rows.add(makeRow(indices, "SUBQUERIES", StringUtils3.isNullOrEmpty(subQueryCapabilities) ? "NO" : subQueryCapabilities));
		
		// indicate which supported string functions are available
		rows.add(makeRow(indices, "STRING_FUNCTIONS", getStringFunctions(connectProps.getStringOption(DbOptions.StringFunctions, null))));			
	
		// indicate which supported numeric functions are available
		rows.add(makeRow(indices, "NUMERIC_FUNCTIONS", getNumericFunctions(connectProps.getStringOption(DbOptions.NumericFunctions, null))));
		
		// indicate which supported time date functions are available
		rows.add(makeRow(indices, "TIMEDATE_FUNCTIONS", getTimeDateFunctions(connectProps.getStringOption(DbOptions.TimeDateFunctions, null))));
		
		// list the tables skipped by replication
		rows.add(makeRow(indices, "REPLICATION_SKIP_TABLES", connectProps.getStringOption(DbOptions.ReplicationSkipTables, (String) null)));
		
		// list the time check columns used in replication
		rows.add(makeRow(indices, "REPLICATION_TIMECHECK_COLUMNS", connectProps.getStringOption(DbOptions.ReplicationTimeCheckColumns, (String) null)));
		
		// indicates the pattern that identifiers must match 
		rows.add(makeRow(indices, "IDENTIFIER_PATTERN", connectProps.getStringOption(DbOptions.IdentifierPattern, (String) null)));
		
		// indicates support for transactions
		rows.add(makeRow(indices, "SUPPORT_TRANSACTION", connectProps.getBooleanOption(DbOptions.SupportTransaction, false) ? "YES" : "NO"));
		
		// list the Dialect when it is not a Dialect instance
		Object dialect = connectProps.getOption(DbOptions.Dialect);
		// The DIALECT row exists only for a non-null option that is not a Dialect object, so the
		// number of rows varies between connections. Such a value must be a String for the cast to
		// succeed.
		if (dialect != null && !(dialect instanceof Dialect)) {
			rows.add(makeRow(indices, "DIALECT", (String) dialect));
		}

		// list the key properties
		rows.add(makeRow(indices, "KEY_PROPERTIES", connectProps.getStringOption(DbOptions.KeyProperties, (String) null)));
		
		// support multiple (catalog, schema)?
		rows.add(makeRow(indices, "SUPPORTS_MULTIPLE_SCHEMAS", connectProps.getBooleanOption(DbOptions.SupportsMultipleSchemas, false) ? "YES" : "NO"));
		rows.add(makeRow(indices, "SUPPORTS_MULTIPLE_CATALOGS", connectProps.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false) ? "YES" : "NO"));
		
		// These rows take their values from driver-wide properties rather than from the
		// connection, and their names are the property keys upper-cased, such as DATASYNCVERSION.
		rows.add(makeRow(indices, "DataSyncVersion".toUpperCase(), JdbcTypeNames.getProperty("DataSyncVersion")));
		rows.add(makeRow(indices, "DataSyncCategory".toUpperCase(), JdbcTypeNames.getProperty("DataSyncCategory")));
		
		// Reported as lowercase true or false, like MERGE_ALWAYS, CHECKCACHE_USE_PARENTID and
		// CACHE_METADATA_TABLES, while most other flags use YES or NO.
		rows.add(makeRow(indices, "SUPPORTSENHANCEDSQL", supportsEnhancedSql(connectProps) ? "true" : "false"));

		// YES when any one of bulk insert, bulk update or bulk delete is supported.
		rows.add(makeRow(indices, "SUPPORTS_BATCH_OPERATIONS", connectProps.supports("bulkinsert") || connectProps.supports("bulkupdate") || connectProps.supports("bulkdelete") ? "YES" : "NO"));
		
		rows.add(makeRow(indices, "SQL_CAP", getSqlCapabilities()));
		
		rows.add(makeRow(indices, "APP_CFG", JdbcTypeNames.getProperty("AppCfg")));
		
		// The raw option value is cast to String, so it must hold a String or be null.
		rows.add(makeRow(indices, "PREFERRED_CACHE_OPTIONS", (String) connectProps.getDbOption(DbOptions.PreferredCacheOptions)));
		
		rows.add(makeRow(indices, "ENABLE_EF_ADVANCED_QUERY", connectProps.getBooleanOption(DbOptions.EnableEFAdvancedQuery, false) ? "YES" : "NO"));
		
		rows.add(makeRow(indices, "PSEUDO_COLUMNS", connectProps.getStringOption(DbOptions.PseudoColumns, (String) null)));
		
		rows.add(makeRow(indices, "MERGE_ALWAYS", connectProps.getBooleanOption(DbOptions.MergeAlways, false) ? "true" : "false"));
		
		rows.add(makeRow(indices, "REPLICATION_MIN_DATE_QUERY", connectProps.getStringOption(DbOptions.ReplicationMinDateQuery, (String) null)));
		rows.add(makeRow(indices, "REPLICATION_MIN_FUNCTION", connectProps.getStringOption(DbOptions.ReplicationMinFunction, (String) null)));
		rows.add(makeRow(indices, "REPLICATION_START_DATE", connectProps.getStringOption(DbOptions.ReplicationStartDate, (String) null)));
		
		rows.add(makeRow(indices, "REPLICATION_MAX_DATE_QUERY", connectProps.getStringOption(DbOptions.ReplicationMaxDateQuery, (String) null)));
		rows.add(makeRow(indices, "REPLICATION_MAX_FUNCTION", connectProps.getStringOption(DbOptions.ReplicationMaxFunction, (String) null)));
		
		rows.add(makeRow(indices, "IGNORE_INTERVALS_ON_INITIAL_REPLICATE", connectProps.getStringOption(DbOptions.IgnoreIntervalsOnInitialReplicate, (String) null)));
		
		rows.add(makeRow(indices, "CHECKCACHE_USE_PARENTID", connectProps.getBooleanOption(DbOptions.CheckCacheUseParentId, false) ? "true" : "false"));
		
		// A null array gives an empty VALUE rather than null.
		String[] schemas = connectProps.getStringArrayOption(DbOptions.CreateSchemaProcedures, (String[]) null);
		rows.add(makeRow(indices, "CREATE_SCHEMA_PROCEDURES", schemas != null ? StringUtils3.join(",", schemas) : ""));
		
		rows.add(makeRow(indices, "ALLOW_MULTIPLE_SCHEMAS", connectProps.getBooleanOption(DbOptions.AllowMultipleSchemas, false) ? "YES" : "NO"));
		
		rows.add(makeRow(indices, "RealDB".toUpperCase(), JdbcTypeNames.getProperty("RealDB")));
		
		// Unlike the other boolean options here, this one defaults to true when unset.
		rows.add(makeRow(indices, "CACHE_METADATA_TABLES", connectProps.getBooleanOption(DbOptions.CacheMetadataTables, true) ? "true" : "false"));
		
		return rows;
	}
	
	/**
	 * Builds a new list and leaves the input untouched. Rows whose named attribute is null never
	 * pass. LIKE, in any letter case, matches against a wildcard pattern built from value, and =
	 * compares ignoring case. Any other operator leaves match false, so NAME <> 'COUNT' returns no
	 * rows.
	 */
	private static List<ResultRow> filterRows(String columnName, String operator, String value, List<ResultRow> rows) throws ConnectorException {
		List<ResultRow> filteredRows = new ArrayList<ResultRow>();
		for (ResultRow row : rows) {
			String colValue = row.getAttribute(columnName);
			if (colValue != null) {
				boolean match = false;
				if (operator.equalsIgnoreCase("LIKE")) {
					match = WildcardMatcher.matches(colValue, StringUtils3.toWildcardPattern(value));
				}
				else if (operator.equals("=")) {
					match = colValue.equalsIgnoreCase(value);
				}
				if (match) {
					filteredRows.add(row);
				}
			}
		}
		return filteredRows;
	}

	private ResultRow makeRow(HashMap<String, Integer> indices, String name, String value) {
		// setSize fills the vector with nulls up to the column count so that set can write
		// positions 0 and 1; if indices holds fewer than two columns, set throws
		// ArrayIndexOutOfBoundsException.
		Vector<String> colValues = new Vector<String>(indices.size());
		colValues.setSize(indices.size());
		colValues.set(SQL_INFO_TABLE_COLUMNS_INIT + 0, name);
		colValues.set(SQL_INFO_TABLE_COLUMNS_INIT + 1, value);
		return new ItemAdapter(new RowKey("", new AttributeMap(false, indices, colValues, null)), true);
	}

	/**
	 * Returns the list of SQL operators supported by this driver.
	 */
	private static String[] getSupportedOperators() {
	  return JdbcTypeNames.getComparisonOperators(); 
	}

	/**
	 * Return a comma delimited list of supported string functions.
	 */
	private static String getStringFunctions(String sStringFunctions) {
		// A configured list is trimmed and upper-cased item by item and rejoined with bare commas,
		// so " left , concat" becomes "LEFT,CONCAT". A null or empty option gives the built-in
		// default list.
		if (!StringUtils3.isNullOrEmpty(sStringFunctions)) {
		  final StringBuilder stringFunctions = new StringBuilder();
			final String[] functions = StringUtils3.split(sStringFunctions, ',');
			for (final String function : functions) {
        final String name = function.trim();
				if (stringFunctions.length() > 0) {
				  stringFunctions.append(",");
				}
				stringFunctions.append(name.toUpperCase());
			}
			return stringFunctions.toString();
		}
		else {
			return "ASCII,CHAR,CONCAT,LEFT,LTRIM,REPLACE,RIGHT,RTRIM," +
				"SOUNDEX,SPACE,SUBSTRING";
		}
	}

	/**
	 * Return a comma delimited list of supported numeric functions.
	 */
	private static String getNumericFunctions(String sNumericFunctions) {
		// Applies the same normalization as getStringFunctions, with its own numeric default.
		if (!StringUtils3.isNullOrEmpty(sNumericFunctions)) {
		  final StringBuilder numericFunctions = new StringBuilder();
			String[] functions = StringUtils3.split(sNumericFunctions, ',');
			for (final String function : functions) {
				final String name = function.trim();
				if (numericFunctions.length() > 0) {
					numericFunctions.append(",");
				}
				numericFunctions.append(name.toUpperCase());
			}
			return numericFunctions.toString();
		}
		else {
			return "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG," +
				"LOG10,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
		}
	}

	/**
	 * Return a comma delimited list of supported time date functions.
	 */
	private static String getTimeDateFunctions(String sTimeDateFunctions) {
		// Applies the same normalization as getStringFunctions, with a four-function date and time
		// default.
		if (!StringUtils3.isNullOrEmpty(sTimeDateFunctions)) {
		  final StringBuilder timeDateFunctions = new StringBuilder();
			final String[] functions = StringUtils3.split(sTimeDateFunctions, ',');
			for (final String function : functions) {
				final String name = function.trim();
				if (timeDateFunctions.length() > 0) {
				  timeDateFunctions.append(",");
				}
				timeDateFunctions.append(name.toUpperCase());
			}
			return timeDateFunctions.toString();
		}
		else {
			return "CURRENT_DATE,CURRENT_TIMESTAMP,MONTH,YEAR";
		}
	}
	
	/**
	 * Returns true if any link in the data access chain, starting with the connection's own, is a
	 * Logging instance. The loop keeps walking after a match, so getNext keeps being called until
	 * it returns null or throws.
	 */
	private static boolean supportsEnhancedSql(final ConnectionContext cxt) {
		boolean supportsCapAll = false;
		
		IDataAccess model = cxt.getDataAccess();
		while (model != null) {
			if (model instanceof Logging) {
				supportsCapAll = true;
			}
			try {
				// A failing getNext is swallowed and ends the walk, as does getNext returning null.
				model = model.getNext();
			}
			catch (Exception e) {
				model = null;
			}
		}
		
		return supportsCapAll;
	}
	
	private static String getSqlCapabilities() {
	  return JdbcTypeNames.getSupportedFeatures();
	}
}
