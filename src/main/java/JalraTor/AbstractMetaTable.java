/*
 * Base class for metadata tables: it holds a fixed column set, appends custom columns read from a
 * connection option, builds MetaInfo column descriptors, and pulls filter values out of a parsed
 * query's WHERE tree so subclasses can narrow what they fetch. A subclass fills `columns`,
 * implements queryRows, and may override getDbOptions to name the option that loadCustomColumns
 * reads. getColumns returns the base columns followed by the custom ones, and fillExtraValues
 * writes custom values starting at the base column count. The filter helpers return a value only
 * when the criteria tree has the shape they expect: all AND for single values, and either an AND
 * chain mentioning the column or an all-OR tree for value lists.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IExtraInfo;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

abstract class AbstractMetaTable {

	/**
	 * Passed with '\\' as the escape character when resolveLikeFilter parses a LIKE pattern.
	 */
	static private final char[] LIKE_ESCAPE_CHARS = {'%', '_', '^', '[', ']', '\\'};

	/**
	 * Base column set set by subclasses. appendColumns and fillExtraValues both use its length as
	 * the position of the first custom column, so it must be set before either runs.
	 */
	protected ColumnInfo[] columns;
	/**
	 * Read by every column factory for normalizeNames and copied into each custom column
	 * definition, so a replacement through setSettings only affects columns and definitions built
	 * afterwards.
	 */
	protected ResolverSettings settings;
	public final String tableName;

	protected AbstractMetaTable(String tableName) {
		this.tableName = tableName;
		this.settings = new ResolverSettings();
	}

	/**
	 * Custom columns are reloaded on every call, so the result follows the current connection
	 * option rather than a cached list.
	 */
	public ColumnInfo[] getColumns(final IDataAccess data) throws Exception {
		CustomColumnDefinition[] extra = loadCustomColumns(data);
		return appendColumns(this.columns, extra);
	}

	public abstract List<ResultRow> queryRows(IDataAccess data, SqlQueryStatement statement, QueryParameterCollection params) throws Exception;

	public void setSettings(ResolverSettings rsSettings) {
		this.settings = rsSettings;
	}

	public void initialize() throws Exception {
	}

	/**
	 * Returning null makes loadCustomColumns skip the connection lookup and return an empty array;
	 * subclasses that support custom columns override this.
	 */
	protected DbOptions getDbOptions() {
		return null;
	}

	/**
	 * Accepts two option shapes: an array of CustomColumnDefinition, used as given after each gets
	 * the current settings, or a String array of "name=definition" entries that are parsed here.
	 * Any other value, including no value, yields an empty array so callers never get null.
	 */
	protected CustomColumnDefinition[] loadCustomColumns(IDataAccess data) throws Exception {
		DbOptions dbOption = getDbOptions();
		ConnectionContext connContext = null;
		Object valueObject = null;
		if (dbOption != null) {
			// When an option is named, data must be a ConnectionWrapper whose connection is a
			// ConnectionContext; otherwise the casts throw ClassCastException.
			ConnectionWrapper conn = ((ConnectionWrapper) data);
			connContext = (ConnectionContext) conn.getConnection();
			valueObject = connContext.getDbOption(dbOption);
		}
		if (valueObject instanceof CustomColumnDefinition[]) {
			CustomColumnDefinition[] extraDefinitions = (CustomColumnDefinition[]) valueObject;
			for (int i = 0; i < extraDefinitions.length; i++) {
				CustomColumnDefinition customColumnDefinition = extraDefinitions[i];
				customColumnDefinition.setSettings(settings);
			}
			return extraDefinitions;
		}
		if (valueObject instanceof String[]) {
			String[] columnDefinitions = (String[]) valueObject;
			if (columnDefinitions == null) {
				return new CustomColumnDefinition[0];
			}
			CustomColumnDefinition[] extraDefinitions = new CustomColumnDefinition[columnDefinitions.length];
			for (int i = 0; i < columnDefinitions.length; i++) {
				String definitionString = columnDefinitions[i];
				// The split is at the first '=', so the definition may itself contain '=': "A =
				// b=c" gives name "A" and definition "b=c". An entry with no '=' fails the whole
				// load.
				int index = definitionString.indexOf('=');
				if (index > -1) {
					String name = definitionString.substring(0, index).trim();
					String definition = definitionString.substring(index + 1).trim();
					extraDefinitions[i] = new CustomColumnDefinition(name, definition);
					extraDefinitions[i].setSettings(settings);
				} else {
					throw new ConnectorException("ParseReference", ErrorFactory4.localize("CustomizedSysTableOrViewColumns value is invalid."));
				}
			}
			return extraDefinitions;
		}
		return new CustomColumnDefinition[0];
	}

	/**
	 * Base columns keep their positions and custom column i gets ordinal base length + i; with 5
	 * base columns and 2 custom ones the new ordinals are 5 and 6. With no custom definitions the
	 * base array itself is returned.
	 */
	protected ColumnInfo[] appendColumns(ColumnInfo[] columns2, CustomColumnDefinition[] customDef) throws Exception {
		if (customDef == null || customDef.length == 0) {
			return columns2;
		}
		ColumnInfo[] combined = new ColumnInfo[columns2.length + customDef.length];
		int newOffset = columns2.length;
		System.arraycopy(columns2, 0, combined, 0, columns2.length);
		for (int i = 0; i < customDef.length; i++) {
			combined[newOffset + i] = customDef[i].createColumnInfo(newOffset + i, this.tableName);
		}
		return combined;
	}

	/**
	 * rowValues must already be sized for base plus custom columns, because Vector.set throws on
	 * an index past the end. With extra info present, each custom column gets the value looked up
	 * by its name, falling back to its description; without it, the column name itself is written.
	 */
	protected void fillExtraValues(CustomColumnDefinition[] extraColumns, Vector rowValues, IExtraInfo iei) {
		if (extraColumns != null && extraColumns.length > 0) {
			for (int i = 0, offset = this.columns.length; i < extraColumns.length; i++) {
				CustomColumnDefinition col = extraColumns[i];
				String name = col.getName();
				int index = offset + i;
				if (iei != null) {
					String desc = col.getDescription();
					String value = iei.getExtraInfo(name);
					value = StringUtils3.valueOrDefault(value, desc);
					rowValues.set(index, value);
				} else {
					rowValues.set(index, name);
				}
			}
		}
	}

	/**
	 * The two fixed leading names and the table and column names, each passed twice, are
	 * normalized when settings.normalizeNames is set. The tag list holds the pair
	 * "IsPseudoColumn", "true".
	 */
	protected ColumnInfo createPseudoVarcharColumn(int ordinal, String columnName, int length) {
		List tags = new ArrayList(2);
		tags.add("IsPseudoColumn");
		tags.add("true");
		ColumnInfo info = new MetaInfo(ordinal,
				(this.settings.normalizeNames ? StringUtils3.normalizeName("CData") : "CData"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName("JDBCODBC") : "JDBCODBC"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				Types.VARCHAR,
				0,
				length,
				length,
				0,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				tags);
		return info;
	}

	/**
	 * Same descriptor as createPseudoVarcharColumn but with no tag list, so the column is not
	 * marked as a pseudo column.
	 */
	protected ColumnInfo createVarcharColumn(int ordinal, String columnName, int length) {
		ColumnInfo info = new MetaInfo(ordinal,
				(this.settings.normalizeNames ? StringUtils3.normalizeName("CData") : "CData"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName("JDBCODBC") : "JDBCODBC"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				Types.VARCHAR,
				0,
				length,
				length,
				0,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				null);
		return info;
	}

	/**
	 * Same layout as createVarcharColumn with Types.INTEGER and the fixed numbers 4 and 10 where
	 * the varchar length is passed twice.
	 */
	protected ColumnInfo createIntegerColumn(int ordinal, String columnName) {
		ColumnInfo info = new MetaInfo(ordinal,
				(this.settings.normalizeNames ? StringUtils3.normalizeName("CData") : "CData"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName("JDBCODBC") : "JDBCODBC"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				Types.INTEGER,
				0,
				4,
				10,
				0,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				null);
		return info;
	}

	/**
	 * Same layout with Types.SMALLINT and the fixed numbers 2 and 5.
	 */
	protected ColumnInfo createSmallIntColumn(int ordinal, String columnName) {
		ColumnInfo info = new MetaInfo(ordinal,
				(this.settings.normalizeNames ? StringUtils3.normalizeName("CData") : "CData"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName("JDBCODBC") : "JDBCODBC"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				Types.SMALLINT,
				0,
				2,
				5,
				0,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				null);
		return info;
	}

	/**
	 * Same layout with Types.BIGINT and the fixed numbers 8 and 19.
	 */
	protected ColumnInfo createBigIntColumn(int ordinal, String columnName) {
		ColumnInfo info = new MetaInfo(ordinal,
				(this.settings.normalizeNames ? StringUtils3.normalizeName("CData") : "CData"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName("JDBCODBC") : "JDBCODBC"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				Types.BIGINT,
				0,
				8,
				19,
				0,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				null);
		return info;
	}

	/**
	 * Delegates with isPseudo false, so the tag list stays null.
	 */
	protected ColumnInfo createBooleanColumn(int ordinal, String columnName) {
		return createFlaggedBooleanColumn(ordinal, columnName, false);
	}

	/**
	 * A tag list is built only when isPseudo is true; otherwise null is passed, as in the plain
	 * column factories.
	 */
	protected ColumnInfo createFlaggedBooleanColumn(int ordinal, String columnName, boolean isPseudo) {
		List tags = null;
		if (isPseudo) {
			tags = new ArrayList();
			tags.add("IsPseudoColumn");
			tags.add("true");
		}
		ColumnInfo info = new MetaInfo(ordinal,
				(this.settings.normalizeNames ? StringUtils3.normalizeName("CData") : "CData"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName("JDBCODBC") : "JDBCODBC"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				Types.BOOLEAN,
				0,
				1,
				1,
				0,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				tags);
		return info;
	}

	/**
	 * Unlike the other factories, the third number is 7 rather than 0, beside 8 and 0 in the first
	 * two numeric positions.
	 */
	protected ColumnInfo createTimestampColumn(int ordinal, String columnName) {
		ColumnInfo info = new MetaInfo(ordinal,
				(this.settings.normalizeNames ? StringUtils3.normalizeName("CData") : "CData"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName("JDBCODBC") : "JDBCODBC"),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(this.tableName) : this.tableName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				(this.settings.normalizeNames ? StringUtils3.normalizeName(columnName) : columnName),
				Types.TIMESTAMP,
				0,
				8,
				0,
				7,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				null);
		return info;
	}

	/**
	 * Keys are lower-cased column names mapped to array positions, so callers must lower-case the
	 * name they look up. Names that differ only in case keep the later position because put
	 * overwrites.
	 */
	protected HashMap indexColumnsByName(ColumnInfo[] columns) {
		HashMap map = new HashMap();
		for (int i = 0; i < columns.length; i++) {
			map.put(columns[i].getColumnName().toLowerCase(), Integer.valueOf(i));
		}
		return map;
	}

	/**
	 * Holds the two outcomes of resolveLikeFilter; either or both may be null.
	 */
	class FilterValues {
		public String likeValue;
		public String equalsValue;
	}

	/**
	 * First looks for a LIKE comparison on the column. If there is none, equalsValue comes from a
	 * LIKE-or-EQUAL search. If there is one, the pattern is parsed with LIKE_ESCAPE_CHARS, and
	 * equalsValue is set to the text collected in escapedValue only when no wildcard is found;
	 * otherwise it stays null.
	 */
	protected FilterValues resolveLikeFilter(SqlQueryStatement query, String column, QueryParameterCollection params) throws Exception {
		FilterValues filters = new FilterValues();

		filters.likeValue = findFilterValue(query, column, params, true);
		StringBuilder escapedValue = new StringBuilder();
		if (filters.likeValue == null) {
			filters.equalsValue = getFilterValue(query, column, params);
		} else {
			// a LIKE pattern without wildcards is also usable as an exact value
			filters.equalsValue = StringUtils3.hasWildcard(StringUtils3.parseLikePattern(filters.likeValue, LIKE_ESCAPE_CHARS, '\\'), escapedValue) ? null : escapedValue.toString();
		}
		return filters;
	}

	protected String getFilterValue(SqlQueryStatement query, String column, QueryParameterCollection params) throws Exception {
		return findFilterValue(query, column, params, false);
	}

	/**
	 * Returns null straight away unless every compound node in the criteria is AND, because an OR
	 * would make a single value an unreliable filter. If the column matches a projected alias or
	 * column name, the first match decides: the underlying column name is searched first, then the
	 * alias. Example: SELECT TableName AS T ... WHERE T = 'x', asked for "T", fails on TableName
	 * and then finds 'x' under T.
	 */
	protected String findFilterValue(SqlQueryStatement query, String column, QueryParameterCollection params, boolean forLike) throws Exception {
		if (!allConditionsUse(query.getCriteria(), SqlLogicalOperator.And)) {
			return null;
		}
		String outerValue = column;
		String aliasName = column;
		for (SqlColumn projected : query.getColumns()) {
			if (column.equalsIgnoreCase(projected.getAlias()) || column.equalsIgnoreCase(projected.getColumnName())) {
				outerValue = projected.getColumnName();
				aliasName = projected.getAlias();
				break;
			}
		}
		String value = findLikeOrEqualValue(query, outerValue, params, forLike);
		if (value == null && !outerValue.equalsIgnoreCase(aliasName)) {
			value = findLikeOrEqualValue(query, aliasName, params, forLike);
		}
		return value;
	}

	/**
	 * Collects every value expression found for the column. Parameters are looked up in params and
	 * a missing one raises an error with code 400. Literals are evaluated and turned into strings.
	 * Returns null, not an empty array, when nothing matches.
	 */
	protected String[] getAllFilterValues(SqlQueryStatement query, String column, QueryParameterCollection params) throws Exception {
		SqlExpression[] exprList = ConnectionStringParser.findValueExpressions(query.getCriteria(), column);
		if (exprList == null || exprList.length == 0) {
			return null;
		}
		String[] values = new String[exprList.length];
		for (int i = 0; i < exprList.length; i++) {
			if (SqlParser.isParameter(exprList[i])) {
				QueryParameter param = CriteriaUtil.findParameter(params, ((SqlValueExpression) exprList[i]).getParameterName());
				if (param == null) {
					throw SqlErrorFactory.createExceptionWithMessage(400, ErrorFactory4.localize("Parameter {0} was not found in the parameter collection.", new Object[] {((SqlValueExpression) exprList[i]).getParameterName()}));
				}
				values[i] = param.getValueAsString();
				continue;
			}
			SqlValue sqlValue = exprList[i].evaluate();
			if (sqlValue.getValueType() == SqlValueType.NULL) {
				values[i] = null;
			}
			values[i] = sqlValue.getValueAsString(null);
		}

		return values;
	}

	/**
	 * Two routes: if the column appears in an AND-only chain, the first IN list or EQUAL/LIKE
	 * value found for it is used; otherwise, if every compound node is OR, every leaf must compare
	 * the column. Example: WHERE Name = 'a' OR Name IN ('b', 'c') fails the AND check at its OR
	 * root, passes the OR check and gives ["a", "b", "c"]. Null means no usable list.
	 */
	protected String[] getOrFilterValues(SqlQueryStatement query, String column, QueryParameterCollection params) throws Exception {
		List matches = null;

		if (containsColumnRef(query.getCriteria(), column)) {
			matches = collectEqualityExpressions(query.getCriteria(), column);
		} else if (allConditionsUse(query.getCriteria(), SqlLogicalOperator.Or)) {
			matches = collectOrExpressions(query.getCriteria(), column);
		}
		if (matches == null || matches.size() == 0) {
			return null;
		}
		String[] values = new String[matches.size()];
		for (int i = 0; i < matches.size(); i++) {
			if (SqlParser.isParameter((SqlExpression) matches.get(i))) {
				QueryParameter param = CriteriaUtil.findParameter(params, ((SqlValueExpression) matches.get(i)).getParameterName());
				if (param == null) {
					throw SqlErrorFactory.createExceptionWithMessage(400, ErrorFactory4.localize("Parameter {0} was not found in the parameter collection.", new Object[] {((SqlValueExpression) matches.get(i)).getParameterName()}));
				}
				values[i] = param.getValueAsString();
				continue;
			}
			SqlValue sqlValue = ((SqlExpression) matches.get(i)).evaluate();
			if (sqlValue.getValueType() == SqlValueType.NULL) {
				values[i] = null;
			}
			values[i] = sqlValue.getValueAsString(null);
		}

		return values;
	}

	/**
	 * Empty or null lists are replaced by a single null, so the product always has at least one
	 * triple. Partitions vary slowest and tables fastest: partitions {p}, databases {d1, d2},
	 * tables null give [p, d1, null] then [p, d2, null].
	 */
	protected List<String[]> cartesianProduct(String[] partitionValues, String[] databaseValues, String[] tableValues) {
		if (partitionValues == null || partitionValues.length == 0) {
			partitionValues = new String[] {null};
		}
		if (databaseValues == null || databaseValues.length == 0) {
			databaseValues = new String[] {null};
		}
		if (tableValues == null || tableValues.length == 0) {
			tableValues = new String[] {null};
		}
		ArrayList results = new ArrayList();
		for (int i = 0; i < partitionValues.length; i++) {
			for (int j = 0; j < databaseValues.length; j++) {
				for (int k = 0; k < tableValues.length; k++) {
					results.add(new String[] {partitionValues[i], databaseValues[j], tableValues[k]});
				}

			}

		}

		return results;
	}

	/**
	 * Returns true for ProviderException2 or when the connection property ReportMetadataExceptions
	 * is true. Only in the remaining case is the exception described and logged at level 1 under
	 * METADATA, and false returned. data must be a ConnectionWrapper whose connection is a
	 * ConnectionContext.
	 */
	protected boolean shouldIgnoreException(IDataAccess data, Exception ex) {
		if ((ex instanceof ProviderException2)) {
			return true;
		}
		ConnectionContext conn = (ConnectionContext) ((ConnectionWrapper) data).getConnection();
		if (conn.getBooleanProperty("ReportMetadataExceptions", false)) {
			return true;
		}
		conn.log(1, LogCategory.METADATA, ExceptionText.describe(ex));
		return false;
	}

	/**
	 * Maps a type code through a fixed table; listed codes that are not changed map to themselves,
	 * and any unlisted code gives 12. For example Types.BOOLEAN (16) gives -7, Types.FLOAT (6)
	 * gives 7, Types.BLOB (2004) gives -3, and both Types.BINARY and Types.VARBINARY give
	 * Types.VARBINARY.
	 */
	protected int mapSqlType(int sql) {
		int odbcType;
		switch (sql) {
			case -99:
				odbcType = Types.VARCHAR;
				break;
			case -2:
				odbcType = Types.VARBINARY;
				break;
			case -3:
				odbcType = Types.VARBINARY;
				break;
			case -4:
				odbcType = -4;
				break;
			case -6:
				odbcType = -6;
				break;
			case -5:
				odbcType = -5;
				break;
			case 2:
				odbcType = 2;
				break;
			case 16:
				odbcType = -7;
				break;
			case 3:
				odbcType = 3;
				break;
			case 2000:
				odbcType = 12;
				break;
			case 5:
				odbcType = 5;
				break;
			case 6:
				odbcType = 7;
				break;
			case 8:
				odbcType = 8;
				break;
			case 4:
				odbcType = 4;
				break;
			case 12:
				odbcType = 12;
				break;
			case 93:
				odbcType = 93;
				break;
			case 66647:
				odbcType = -11;
				break;
			case 91:
				odbcType = 91;
				break;
			case 92:
				odbcType = 92;
				break;
			case 2004:
				odbcType = -3;
				break;
			default:
				odbcType = 12;
		}
		return odbcType;
	}

	/**
	 * Codes 0 to 2 pass through, 4 becomes 3, 5 becomes 4, both 3 and 6 become 5, and anything
	 * else becomes 0.
	 */
	protected int mapCategory(int category) {
		int odbcCategory;
		switch (category) {
			case 0:
				odbcCategory = 0;
				break;
			case 1:
				odbcCategory = 1;
				break;
			case 2:
				odbcCategory = 2;
				break;
			case 3:
			case 6:
				odbcCategory = 5;
				break;
			case 4:
				odbcCategory = 3;
				break;
			case 5:
				odbcCategory = 4;
				break;
			default:
				odbcCategory = 0;
		}
		return odbcCategory;
	}

	/**
	 * With forLike only LIKE comparisons match; otherwise LIKE or EQUAL. A parameter is read from
	 * params, and a missing one raises an error with code 400. A literal that evaluates to NULL
	 * gives null, the same as no match.
	 */
	private String findLikeOrEqualValue(SqlQueryStatement query, String column, QueryParameterCollection params, boolean forLike) throws Exception {
		SqlExpression valueExpr = ConnectionStringParser.findValueExpression(query.getCriteria(), column, forLike ? new ComparisonType[] {ComparisonType.LIKE} : new ComparisonType[] {ComparisonType.LIKE, ComparisonType.EQUAL});

		if (valueExpr == null) {
			return null;
		}
		if (SqlParser.isParameter(valueExpr)) {
			QueryParameter param = CriteriaUtil.findParameter(params, ((SqlValueExpression) valueExpr).getParameterName());
			if (param == null) {
				throw SqlErrorFactory.createExceptionWithMessage(400, ErrorFactory4.localize("Parameter {0} was not found in the parameter collection.", new Object[] {((SqlValueExpression) valueExpr).getParameterName()}));
			}
			return param.getValueAsString();
		}
		SqlValue sqlValue = valueExpr.evaluate();
		if (sqlValue.getValueType() == SqlValueType.NULL) {
			return null;
		}

		return sqlValue.getValueAsString(null);
	}

	/**
	 * Walks the tree breadth first, skipping leaves about other columns or with other operators.
	 * It returns on the first matching leaf, giving all items of an IN list or the single right
	 * side of EQUAL or LIKE, and null if none matches. It does not check the logical operators;
	 * getOrFilterValues only calls it after containsColumnRef, which descends only through AND
	 * nodes.
	 */
	private List<SqlExpression> collectEqualityExpressions(SqlConditionNode condition, String column) {
		Vector expressions = new Vector();
		expressions.add(condition);
		ArrayList values = new ArrayList();
		while (expressions.size() > 0) {
			SqlExpression current = (SqlExpression) expressions.remove(0);
			if ((current instanceof SqlCriteria)) {
				SqlCriteria comparison = (SqlCriteria) current;
				if ((!(comparison.getLeft() instanceof SqlGeneralColumn)) || (!StringUtils3.namesEqual(column, ((SqlGeneralColumn) comparison.getLeft()).getColumnName()))) {
					continue;
				}
				if (comparison.getOperator() == ComparisonType.IN) {
					SqlExpression[] exprList = ((SqlExpressionList) comparison.getRight()).getExprList();
					for (int i = 0; i < exprList.length; i++) {
						values.add(exprList[i]);
					}

					return values;
				}
				if ((comparison.getOperator() == ComparisonType.EQUAL) || (comparison.getOperator() == ComparisonType.LIKE)) {
					values.add(comparison.getRight());
					return values;
				}
				continue;
			}
			if ((current instanceof SqlCondition)) {
				SqlCondition compound = (SqlCondition) current;
				expressions.add(compound.getLeft());
				expressions.add(compound.getRight());
			}
		}

		return null;
	}

	/**
	 * Every leaf must compare this column with IN, EQUAL or LIKE; any other leaf, any other
	 * operator or any node that is neither a comparison nor a compound condition gives null. The
	 * logical operators are not checked here; the caller has already required all of them to be
	 * OR.
	 */
	private List<SqlExpression> collectOrExpressions(SqlConditionNode condition, String column) {
		Vector expressions = new Vector();
		expressions.add(condition);
		ArrayList values = new ArrayList();
		while (expressions.size() > 0) {
			SqlExpression current = (SqlExpression) expressions.remove(0);
			if ((current instanceof SqlCriteria)) {
				SqlCriteria comparison = (SqlCriteria) current;
				if ((!(comparison.getLeft() instanceof SqlGeneralColumn)) || (!StringUtils3.namesEqual(column, ((SqlGeneralColumn) comparison.getLeft()).getColumnName()))) {
					return null;
				}
				if (comparison.getOperator() == ComparisonType.IN) {
					SqlExpression[] exprList = ((SqlExpressionList) comparison.getRight()).getExprList();
					for (int i = 0; i < exprList.length; i++) {
						values.add(exprList[i]);
					}
				} else {
					if ((comparison.getOperator() == ComparisonType.EQUAL) || (comparison.getOperator() == ComparisonType.LIKE)) {
						values.add(comparison.getRight());
						continue;
					}
					return null;
				}
			} else {
				if (!(current instanceof SqlCondition)) {
					return null;
				}
				SqlCondition compound = (SqlCondition) current;
				expressions.add(compound.getLeft());
				expressions.add(compound.getRight());
			}
		}

		return values;
	}

	/**
	 * Only compound nodes are tested and leaves are dropped. A tree with no compound node,
	 * including null criteria (null is not an instance of SqlCondition), counts as true.
	 */
	private boolean allConditionsUse(SqlConditionNode condition, SqlLogicalOperator logic) {
		Vector expressions = new Vector();
		expressions.add(condition);
		while (expressions.size() > 0) {
			SqlExpression current = (SqlExpression) expressions.remove(0);
			if ((current instanceof SqlCondition)) {
				SqlCondition compound = (SqlCondition) current;
				if (compound.getLogicOp() != logic) {
					return false;
				}
				expressions.add(compound.getLeft());
				expressions.add(compound.getRight());
			}
		}

		return true;
	}

	/**
	 * Recursion stops at any compound node that is not AND and returns false for that branch. A
	 * leaf matches when either side is a column reference with this name, so WHERE 'x' = Name also
	 * counts.
	 */
	private boolean containsColumnRef(SqlExpression condition, String column) {
		boolean foundColumnReference = false;
		if ((condition instanceof SqlCondition)) {
			SqlCondition compound = (SqlCondition) condition;
			if (compound.getLogicOp() != SqlLogicalOperator.And) {
				return foundColumnReference;
			}
			foundColumnReference = containsColumnRef(compound.getLeft(), column);
			if (!foundColumnReference) {
				foundColumnReference = containsColumnRef(compound.getRight(), column);
			}
		} else if ((condition instanceof SqlCriteria)) {
			SqlCriteria comparison = (SqlCriteria) condition;
			if (((comparison.getLeft() instanceof SqlGeneralColumn)) && (StringUtils3.namesEqual(column, ((SqlGeneralColumn) comparison.getLeft()).getColumnName()))) {
				foundColumnReference = true;
			} else if (((comparison.getRight() instanceof SqlGeneralColumn)) && (StringUtils3.namesEqual(column, ((SqlGeneralColumn) comparison.getRight()).getColumnName()))) {
				foundColumnReference = true;
			} else {
				foundColumnReference = false;
			}
		}

		return foundColumnReference;
	}
}
