package cdata.sql;

/**
 * A window function call with its OVER clause and its NULL handling, such as
 * LAST_VALUE(a) IGNORE NULLS OVER (PARTITION BY b ORDER BY c).
 */
public class SqlAnalyticFormulaColumn extends SqlFormulaColumn
{
	private final String nullPolicy;

	public SqlAnalyticFormulaColumn(String name, String alias, SqlCollection<? extends SqlExpression> parameters, boolean hasAlias, SqlOverClause overClause, String nullPolicy)
	{
		super(name, alias, parameters, hasAlias, overClause);
		this.nullPolicy = nullPolicy;
	}

	public SqlAnalyticFormulaColumn(String name, SqlCollection<? extends SqlExpression> parameters, SqlOverClause overClause, String nullPolicy)
	{
		this(name, null, parameters, false, overClause, nullPolicy);
	}

	/**
	 * IGNORE NULLS or RESPECT NULLS as written, or null.
	 */
	public String getNullPolicy()
	{
		return nullPolicy;
	}
}
