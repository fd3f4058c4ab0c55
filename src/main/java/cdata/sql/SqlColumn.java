package cdata.sql;

/**
 * Base of the items of a select list or column list: a named column, a formula, a constant or a
 * subquery, with its optional alias, table qualifier and assigned value (as in SET a = 1).
 */
public abstract class SqlColumn extends SqlExpression
{
	protected String columnName;
	protected String alias;
	protected boolean hasAlias;
	protected SqlTable table;
	protected SqlExpression valueExpr;
	private SqlColumnMeta metadata;

	protected SqlColumn(String columnName, String alias, boolean hasAlias)
	{
		this.columnName = columnName;
		this.alias = alias;
		this.hasAlias = hasAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * The alias, else the column name; hasAlias tells whether an alias was written.
	 */
	public String getAlias()
	{
		return alias != null ? alias : columnName;
	}

	public boolean hasAlias()
	{
		return hasAlias;
	}

	public SqlTable getTable()
	{
		return table;
	}

	public String getTableName()
	{
		return table == null ? null : table.getName();
	}

	/**
	 * The expression that yields the column's value; a plain column stands for itself.
	 */
	public SqlExpression getExpr()
	{
		return this;
	}

	public SqlExpression getValueExpr()
	{
		return valueExpr;
	}

	public SqlColumnMeta getMetadata()
	{
		return metadata;
	}

	public void setMetadata(SqlColumnMeta metadata)
	{
		this.metadata = metadata;
	}

	public SqlValue evaluateValue()
	{
		return valueExpr == null ? SqlValue.getNullValueInstance() : valueExpr.evaluate();
	}

	public boolean isValueParameter()
	{
		return valueExpr instanceof SqlValueExpression && ((SqlValueExpression) valueExpr).isParameter();
	}

	public boolean isValueNull()
	{
		return valueExpr instanceof SqlValueExpression && !isValueParameter()
			&& valueExpr.evaluate().getValueType() == SqlValueType.NULL;
	}

	/**
	 * Whether the column is known by the given name: its alias or its column name, ignoring case.
	 */
	public boolean equals(String other)
	{
		return other != null && (other.equalsIgnoreCase(alias) || other.equalsIgnoreCase(columnName));
	}

	protected void copyFrom(SqlColumn other)
	{
		table = other.table == null ? null : (SqlTable) other.table.clone();
		valueExpr = cloneOf(other.valueExpr);
		metadata = other.metadata;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return alias != null ? alias : columnName;
	}
}
