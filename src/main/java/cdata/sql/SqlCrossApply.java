package cdata.sql;

/**
 * CROSS APPLY fn(...) AS alias WITH (column definitions), chained to the next CROSS APPLY.
 */
public class SqlCrossApply
{
	private final SqlFormulaColumn tableValuedFunction;
	private final String alias;
	private final SqlCollection<SqlColumnDefinition> columnDefinitions;
	private final SqlCrossApply crossApply;

	public SqlCrossApply(SqlFormulaColumn tableValuedFunction, String alias, SqlCollection<SqlColumnDefinition> columnDefinitions, SqlCrossApply crossApply)
	{
		this.tableValuedFunction = tableValuedFunction;
		this.alias = alias;
		this.columnDefinitions = columnDefinitions == null ? new SqlCollection<SqlColumnDefinition>() : columnDefinitions;
		this.crossApply = crossApply;
	}

	public SqlFormulaColumn getTableValuedFunction()
	{
		return tableValuedFunction;
	}

	public String getAlias()
	{
		return alias;
	}

	public SqlCollection<SqlColumnDefinition> getColumnDefinitions()
	{
		return columnDefinitions;
	}

	/**
	 * The next CROSS APPLY of the chain, or null.
	 */
	public SqlCrossApply getCrossApply()
	{
		return crossApply;
	}

	/**
	 * The table through which the statement names the applied rows.
	 */
	public SqlTable getPseudoTable()
	{
		return SqlTable.createPseudoTable(alias);
	}

	public SqlColumnDefinition getColumnDef(String columnName)
	{
		for (SqlColumnDefinition definition : columnDefinitions) {
			if (definition.ColumnName != null && definition.ColumnName.equalsIgnoreCase(columnName))
				return definition;
		}
		return null;
	}

	public SqlColumnDefinition getColumnDef(SqlColumn column)
	{
		return getColumnDef(column.getColumnName());
	}

	/**
	 * Whether the column is one of the applied columns; with checkTable a table qualifier of the
	 * column must also name this CROSS APPLY's alias.
	 */
	public boolean declaresColumn(SqlColumn column, boolean checkTable)
	{
		if (checkTable && column.getTable() != null && column.getTable().getName() != null
				&& !column.getTable().getName().equalsIgnoreCase(alias))
			return false;
		return getColumnDef(column.getColumnName()) != null;
	}
}
