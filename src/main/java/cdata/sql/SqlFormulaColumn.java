package cdata.sql;

/**
 * A function call, such as COUNT(*) or UPPER(a), used as a column or as a term of an expression.
 */
public class SqlFormulaColumn extends SqlColumn
{
	private SqlCollection<SqlExpression> parameters;
	private SqlOverClause overClause;
	private String schema;

	public SqlFormulaColumn(String name, SqlCollection<? extends SqlExpression> parameters)
	{
		this(name, null, parameters, false, null);
	}

	public SqlFormulaColumn(String name, SqlCollection<? extends SqlExpression> parameters, SqlOverClause overClause)
	{
		this(name, null, parameters, false, overClause);
	}

	public SqlFormulaColumn(String name, String alias, SqlCollection<? extends SqlExpression> parameters)
	{
		this(name, alias, parameters, alias != null, null);
	}

	public SqlFormulaColumn(String name, String alias, SqlCollection<? extends SqlExpression> parameters, SqlOverClause overClause)
	{
		this(name, alias, parameters, alias != null, overClause);
	}

	@SuppressWarnings("unchecked")
	public SqlFormulaColumn(String name, String alias, SqlCollection<? extends SqlExpression> parameters, boolean hasAlias, SqlOverClause overClause)
	{
		super(name, alias, hasAlias);
		this.parameters = parameters == null ? new SqlCollection<SqlExpression>() : (SqlCollection<SqlExpression>) parameters;
		this.overClause = overClause;
	}

	/**
	 * The alias written for the call, or null: the function name is no label for it.
	 */
	@Override
	public String getAlias()
	{
		return alias;
	}

	public SqlCollection<SqlExpression> getParameters()
	{
		return parameters;
	}

	public SqlOverClause getOverClause()
	{
		return overClause;
	}

	/**
	 * The schema that qualifies the function name, as in dbo.fn(a), or null.
	 */
	public String getSchema()
	{
		return schema;
	}

	/**
	 * The function name with its schema, as in dbo.fn.
	 */
	public String getFullName()
	{
		return schema == null ? columnName : schema + "." + columnName;
	}

	void setSchema(String schema)
	{
		this.schema = schema;
	}

	/**
	 * Whether the function works row by row: neither an aggregate nor a window function.
	 */
	public boolean isScalarFunction()
	{
		return overClause == null && !SqlUtilities.isKnownAggragation(columnName) && !SqlUtilities.isWindowFunctions(columnName);
	}

	@Override
	public boolean equals(String other)
	{
		return hasAlias && other != null && other.equalsIgnoreCase(alias);
	}


	@Override
	public Object clone()
	{
		SqlFormulaColumn copy = (SqlFormulaColumn) super.clone();
		copy.parameters = cloneAll(parameters);
		copy.copyFrom(this);
		return copy;
	}
}
