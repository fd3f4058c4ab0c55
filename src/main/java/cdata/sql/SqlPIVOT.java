package cdata.sql;

/**
 * PIVOT (aggregate(value) FOR pivot IN (list)) or UNPIVOT (value FOR pivot IN (list)), with its
 * alias.
 */
public class SqlPIVOT
{
	private final PIVOTType type;
	private final SqlColumn valueColumn;
	private final SqlColumn pivotColumn;
	private final SqlExpression[] columnList;
	private final String alias;

	public SqlPIVOT(PIVOTType type, SqlColumn valueColumn, SqlColumn pivotColumn, SqlExpression[] columnList, String alias)
	{
		this.type = type;
		this.valueColumn = valueColumn;
		this.pivotColumn = pivotColumn;
		this.columnList = columnList;
		this.alias = alias;
	}

	public PIVOTType getType()
	{
		return type;
	}

	/**
	 * The aggregate of a PIVOT, or the value column of an UNPIVOT.
	 */
	public SqlColumn getValueColumn()
	{
		return valueColumn;
	}

	public SqlColumn getPivotColumn()
	{
		return pivotColumn;
	}

	public SqlExpression[] getColumnList()
	{
		return columnList;
	}

	public String getAlias()
	{
		return alias;
	}
}
