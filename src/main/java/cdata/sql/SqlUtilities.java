package cdata.sql;

import JalraTor.DateTimeValue;
import JalraTor.ConnectorException;
import JalraTor.TableCollector;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers over statement trees: collecting their tables, recognising special tables and
 * functions, joining conditions and moving values between SQL and Java.
 */
public final class SqlUtilities
{
	private static final String TEMP_SUFFIX = "#TEMP";
	private static final String CACHE_SUFFIX = "#CACHE";
	private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList("COUNT", "COUNT_BIG",
		"SUM", "AVG", "MIN", "MAX", "STDEV", "STDDEV", "VAR", "VARIANCE", "GROUP_CONCAT",
		"STRING_AGG", "LISTAGG", "ARRAY_AGG"));
	private static final Set<String> WINDOW_FUNCTIONS = new HashSet<String>(Arrays.asList("ROW_NUMBER", "RANK", "DENSE_RANK",
		"NTILE", "LAG", "LEAD", "FIRST_VALUE", "LAST_VALUE", "NTH_VALUE", "PERCENT_RANK", "CUME_DIST"));

	private SqlUtilities()
	{
	}

	/**
	 * The tables of a statement that the matcher accepts, descending where it asks to unwind.
	 */
	public static SqlCollection<SqlTable> getTables(SqlStatement statement, ITableMatch matcher) throws Exception
	{
		SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
		statement.accept(new TableCollector(tables, matcher));
		return tables;
	}

	/**
	 * The named tables a statement reads, including those inside nested queries and joins.
	 */
	public static SqlCollection<SqlTable> getSourceTables(SqlStatement statement) throws Exception
	{
		return getTables(statement, new ITableMatch() {
			@Override
			public SqlTable create(SqlTable reference, TablePartType type)
			{
				return reference;
			}

			@Override
			public boolean accept(SqlTable reference, TablePartType type)
			{
				return type == TablePartType.SimpleTable && reference.isSourceTable();
			}

			@Override
			public boolean unwind(SqlTable matchTable, TablePartType type)
			{
				return true;
			}
		});
	}

	/**
	 * Adds to the result each element of the source that the comparer matches (compareTo is 0).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void fetchElement(SqlCollection source, SqlCollection result, ISqlElementComparable comparer)
	{
		for (Object element : source) {
			if (comparer.compareTo((ISqlElement) element) == 0)
				result.add(element);
		}
	}

	/**
	 * The conditions joined with the operator, left to right; null for none.
	 */
	public static SqlConditionNode joinConditions(Collection<? extends SqlExpression> conditions, SqlLogicalOperator op)
	{
		SqlConditionNode result = null;
		for (SqlExpression condition : conditions) {
			if (condition == null)
				continue;
			SqlConditionNode node = condition instanceof SqlConditionNode ? (SqlConditionNode) condition
				: new SqlCriteria(condition, ComparisonType.IS, "PREDICT TRUE", new SqlValueExpression(SqlValue.getTrueValueInstance()));
			result = result == null ? node : new SqlCondition(result, op, node);
		}
		return result;
	}

	public static boolean isKnownAggragation(String name)
	{
		return name != null && AGGREGATES.contains(name.trim().toUpperCase(Locale.ROOT));
	}

	public static boolean isWindowFunctions(String name)
	{
		return name != null && WINDOW_FUNCTIONS.contains(name.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * The stand-in table of a query without FROM, such as DUMMY or DUAL.
	 */
	public static boolean isDummyTable(String name)
	{
		return "DUMMY".equalsIgnoreCase(name) || "DUAL".equalsIgnoreCase(name);
	}

	/**
	 * Whether a statement with this table name reads no table at all.
	 */
	public static boolean isNoTable(String name)
	{
		return name == null || name.isEmpty() || isDummyTable(name);
	}

	public static boolean isTempTable(String name)
	{
		return name != null && name.toUpperCase(Locale.ROOT).endsWith(TEMP_SUFFIX);
	}

	public static boolean isCacheTable(String name)
	{
		return name != null && name.toUpperCase(Locale.ROOT).endsWith(CACHE_SUFFIX);
	}

	/**
	 * The temporary table that holds rows for a table, named table#TEMP.
	 */
	public static SqlTable buildTempTable(SqlTable table)
	{
		return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName() + TEMP_SUFFIX).build();
	}

	/**
	 * A plain named table, without nested query, nested join, table-valued function or joins.
	 */
	public static boolean isSimpleTable(SqlTable table)
	{
		return table != null && table.isSourceTable() && !table.hasJoin() && !table.hasCrossApply() && table.getPivot() == null;
	}

	public static boolean isConstantColumn(SqlColumn column)
	{
		return column instanceof SqlConstantColumn
			|| (column instanceof SqlOperationColumn && column.getExpr() != null && column.getExpr().isEvaluatable());
	}

	/**
	 * Checks what the parser cannot: each set operation joins queries with as many columns, and
	 * constant row limits and offsets are not negative.
	 */
	public static void checkQuerySemantic(SqlQueryStatement query) throws ConnectorException
	{
		if (query == null)
			return;
		if (query instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement union = (SqlSelectUnionStatement) query;
			checkQuerySemantic(union.getLeft());
			checkQuerySemantic(union.getRight());
			if (!union.getLeft().isAsteriskQuery() && !union.getRight().isAsteriskQuery()
					&& union.getLeft().getColumns().size() != union.getRight().getColumns().size())
				throw new ConnectorException("QuerySemantic", "All queries combined by " + union.getUnionType()
					+ " must have the same number of columns.");
		}
		if ((query.getLimitExpr() != null && query.getLimitExpr().isEvaluatable() && query.getLimit() < 0)
				|| (query.getOffsetExpr() != null && query.getOffsetExpr().isEvaluatable() && query.getOffset() < 0))
			throw new ConnectorException("QuerySemantic", "The row limit and offset must not be negative.");
	}

	/**
	 * The SQL value of a Java object: text, number, boolean, date or NULL.
	 */
	public static SqlValue getSqlValueFromObject(Object value)
	{
		if (value == null)
			return SqlValue.getNullValueInstance();
		if (value instanceof SqlValue)
			return (SqlValue) value;
		if (value instanceof Number)
			return new SqlValue(SqlValueType.NUMBER, value);
		if (value instanceof Boolean)
			return new SqlValue(SqlValueType.BOOLEAN, ((Boolean) value) ? "TRUE" : "FALSE");
		if (value instanceof java.util.Date || value instanceof DateTimeValue)
			return new SqlValue(SqlValueType.DATETIME, value);
		return new SqlValue(SqlValueType.STRING, value.toString());
	}

	/**
	 * The Java object of a SQL value: a number for NUMBER, a Boolean for BOOLEAN, a date for
	 * DATETIME, else the value as written.
	 */
	public static Object getObjectFromSqlValue(SqlValue value)
	{
		if (value == null || value.getValueType() == SqlValueType.NULL)
			return null;
		switch (value.getValueType()) {
			case NUMBER:
				Object original = value.getOriginalValue();
				return original instanceof Number ? original : value.getValueAsNumber(null);
			case BOOLEAN:
				return value.getValueAsBool(false);
			case DATETIME:
				return value.getValueAsDate(null);
			default:
				return value.getOriginalValue();
		}
	}

	/**
	 * The DDL type name for a JDBC type.
	 */
	public static String getSqlType(int dataType)
	{
		switch (dataType) {
			case Types.BIT: case Types.BOOLEAN: return "BIT";
			case Types.TINYINT: return "TINYINT";
			case Types.SMALLINT: return "SMALLINT";
			case Types.INTEGER: return "INTEGER";
			case Types.BIGINT: return "BIGINT";
			case Types.REAL: return "REAL";
			case Types.FLOAT: case Types.DOUBLE: return "DOUBLE";
			case Types.DECIMAL: case Types.NUMERIC: return "DECIMAL";
			case Types.DATE: return "DATE";
			case Types.TIME: case Types.TIME_WITH_TIMEZONE: return "TIME";
			case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "TIMESTAMP";
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "VARBINARY";
			case Types.CHAR: case Types.NCHAR: return "CHAR";
			case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return "LONGVARCHAR";
			default: return "VARCHAR";
		}
	}
}
