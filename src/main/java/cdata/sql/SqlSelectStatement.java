package cdata.sql;

/**
 * SELECT [DISTINCT] columns FROM tables [WHERE] [GROUP BY] [HAVING] [ORDER BY] [LIMIT/OFFSET].
 */
public class SqlSelectStatement extends SqlQueryStatement
{
	private SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
	private SqlCollection<SqlExpression> groupBy = new SqlCollection<SqlExpression>();
	private boolean eachGroupBy;
	private SqlConditionNode havingClause;
	private String option;
	private SqlTable intoTable;
	private boolean parenthesized;

	public SqlSelectStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlSelectStatement(SqlCollection<SqlColumn> columns, SqlConditionNode havingClause, SqlConditionNode criteria,
			SqlCollection<SqlOrderSpec> orderBy, SqlCollection<SqlExpression> groupBy, boolean eachGroupBy, SqlTable table,
			SqlCollection<SqlValueExpression> parameterList, boolean fromLast, SqlExpression limitExpr, SqlExpression offsetExpr,
			boolean distinct, Dialect dialect)
	{
		this(columns, havingClause, criteria, orderBy, groupBy, eachGroupBy, single(table), parameterList, fromLast,
			limitExpr, offsetExpr, distinct, dialect);
	}

	public SqlSelectStatement(SqlCollection<SqlColumn> columns, SqlConditionNode havingClause, SqlConditionNode criteria,
			SqlCollection<SqlOrderSpec> orderBy, SqlCollection<SqlExpression> groupBy, boolean eachGroupBy, SqlCollection<SqlTable> tables,
			SqlCollection<SqlValueExpression> parameterList, boolean fromLast, SqlExpression limitExpr, SqlExpression offsetExpr,
			boolean distinct, Dialect dialect)
	{
		super(dialect);
		setColumns(columns == null ? new SqlCollection<SqlColumn>() : columns);
		this.havingClause = havingClause;
		setCriteria(criteria);
		setOrderBy(orderBy == null ? new SqlCollection<SqlOrderSpec>() : orderBy);
		this.groupBy = groupBy == null ? new SqlCollection<SqlExpression>() : groupBy;
		this.eachGroupBy = eachGroupBy;
		setTables(tables == null ? new SqlCollection<SqlTable>() : tables);
		if (parameterList != null)
			setParameterList(parameterList);
		setFromLast(fromLast);
		setLimitExpr(limitExpr);
		setOffsetExpr(offsetExpr);
		setDistinct(distinct);
	}

	private static SqlCollection<SqlTable> single(SqlTable table)
	{
		SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
		if (table != null)
			tables.add(table);
		return tables;
	}

	public SqlCollection<SqlTable> getTables()
	{
		return tables;
	}

	public void setTables(SqlCollection<SqlTable> tables)
	{
		this.tables = tables;
		super.setTable(tables.isEmpty() ? null : tables.get(0));
	}

	@Override
	public void setTable(SqlTable table)
	{
		setTables(single(table));
	}

	@Override
	public SqlCollection<SqlExpression> getGroupBy()
	{
		return groupBy;
	}

	@Override
	public boolean getEachGroupBy()
	{
		return eachGroupBy;
	}

	/**
	 * Sets GROUP BY; each marks GROUP EACH BY.
	 */
	@SuppressWarnings("unchecked")
	public void setGroupByClause(SqlCollection<? extends SqlExpression> groupBy, boolean eachGroupBy)
	{
		this.groupBy = (SqlCollection<SqlExpression>) groupBy;
		this.eachGroupBy = eachGroupBy;
	}

	public SqlConditionNode getHavingClause()
	{
		return havingClause;
	}

	public void setHavingClause(SqlConditionNode havingClause)
	{
		this.havingClause = havingClause;
	}

	/**
	 * The text of a trailing OPTION (...) hint, or null.
	 */
	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
		this.option = option;
	}

	/**
	 * The table of SELECT ... INTO table, or null.
	 */
	public SqlTable getIntoTable()
	{
		return intoTable;
	}

	void setIntoTable(SqlTable intoTable)
	{
		this.intoTable = intoTable;
	}

	boolean isParenthesized()
	{
		return parenthesized;
	}

	void setParenthesized(boolean parenthesized)
	{
		this.parenthesized = parenthesized;
	}

	@Override
	public boolean isJoinQuery()
	{
		return tables.size() > 1 || super.isJoinQuery();
	}

	@Override
	public SqlTable getResolvedTable(String alias)
	{
		if (alias == null)
			return getTable();
		for (SqlTable table : tables) {
			SqlTable found = findTable(table, alias);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		visitor.visit(this);
		for (SqlTable table : tables)
			visitor.visit(table);
		for (SqlColumn column : getColumns())
			visitor.visit(column);
		SqlConditionNode.visitAll(visitor, getCriteria());
		SqlConditionNode.visitAll(visitor, havingClause);
		visitWith(visitor);
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlSelectStatement select = (SqlSelectStatement) other;
		tables = SqlExpression.cloneAll(select.tables);
		table = tables.isEmpty() ? null : tables.get(0);
		groupBy = SqlExpression.cloneAll(select.groupBy);
		eachGroupBy = select.eachGroupBy;
		havingClause = select.havingClause == null ? null : (SqlConditionNode) select.havingClause.clone();
		option = select.option;
		intoTable = select.intoTable;
		parenthesized = select.parenthesized;
	}
}
