package cdata.sql;

/**
 * Base of every parsed statement: its dialect, target table, columns, criteria, WITH clause and
 * the parameters in the order they appear in the text.
 */
public abstract class SqlStatement implements ISqlElement, ISqlCloneable, Cloneable
{
	protected Dialect dialect;
	protected SqlTable table;
	protected String tableName;
	private SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
	private SqlConditionNode criteria;
	private SqlCollection<SqlValueExpression> parameterList = new SqlCollection<SqlValueExpression>();
	private SqlCollection<SqlCommonTableExpression> withClause;

	public SqlStatement(Dialect dialect)
	{
		this.dialect = dialect;
	}

	public Dialect getDialectProcessor()
	{
		return dialect;
	}

	public SqlTable getTable()
	{
		return table;
	}

	public void setTable(SqlTable table)
	{
		this.table = table;
		this.tableName = table == null ? null : table.getName();
	}

	public String getTableName()
	{
		return tableName != null ? tableName : (table == null ? null : table.getName());
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public SqlCollection<SqlColumn> getColumns()
	{
		return columns;
	}

	@SuppressWarnings("unchecked")
	public void setColumns(SqlCollection<? extends SqlColumn> columns)
	{
		this.columns = (SqlCollection<SqlColumn>) columns;
	}

	/**
	 * The columns with the given name (for a function call, the function's name), and whose
	 * table qualifier is the given alias when one is given.
	 */
	public SqlCollection<SqlColumn> getColumns(String columnName, String tableAlias)
	{
		SqlCollection<SqlColumn> matches = new SqlCollection<SqlColumn>();
		for (SqlColumn column : getColumns()) {
			if (columnName != null && columnName.equalsIgnoreCase(column.getColumnName())
					&& (tableAlias == null || (column.getTable() != null && tableAlias.equalsIgnoreCase(column.getTable().getValidName()))))
				matches.add(column);
		}
		return matches;
	}

	/**
	 * The names the columns are known by: each alias, else each column name.
	 */
	public SqlCollection<String> GetColumnNames()
	{
		SqlCollection<String> names = new SqlCollection<String>();
		for (SqlColumn column : getColumns())
			names.add(column.hasAlias() ? column.getAlias() : column.getColumnName());
		return names;
	}

	/**
	 * The column of the statement with the given name, and whose table qualifier is the given
	 * alias when one is given; null when there is none.
	 */
	public SqlColumn getResolvedColumn(String tableAlias, String columnName)
	{
		for (SqlColumn column : getColumns()) {
			if (!column.equals(columnName))
				continue;
			if (tableAlias == null || column.getTable() == null || tableAlias.equalsIgnoreCase(column.getTable().getValidName()))
				return column;
		}
		return null;
	}

	public SqlConditionNode getCriteria()
	{
		return criteria;
	}

	public void setCriteria(SqlConditionNode criteria)
	{
		this.criteria = criteria;
	}

	/**
	 * ANDs a condition onto the criteria.
	 */
	public void addCondition(SqlConditionNode condition)
	{
		setCriteria(getCriteria() == null ? condition : new SqlCondition(getCriteria(), SqlLogicalOperator.And, condition));
	}

	public SqlCollection<SqlValueExpression> getParameterList()
	{
		return parameterList;
	}

	public void setParameterList(SqlCollection<SqlValueExpression> parameterList)
	{
		this.parameterList = parameterList;
	}

	public SqlCollection<SqlCommonTableExpression> getWithClause()
	{
		return withClause;
	}

	public void setWithClause(SqlCollection<SqlCommonTableExpression> withClause)
	{
		this.withClause = withClause;
	}

	public boolean isJoinQuery()
	{
		return table != null && (table.hasJoin() || table.isNestedJoinTable());
	}

	public boolean isCrossApply()
	{
		return table != null && table.hasCrossApply();
	}

	/**
	 * The table of the statement known by the given alias or name, looking through joins and
	 * nested joins; null asks for the main table. Null when no table has that name.
	 */
	public SqlTable getResolvedTable(String alias)
	{
		if (alias == null)
			return table;
		return findTable(table, alias);
	}

	static SqlTable findTable(SqlTable from, String alias)
	{
		for (SqlTable current = from; current != null; current = current.hasJoin() ? current.getJoin().getTable() : null) {
			if (alias.equalsIgnoreCase(current.getValidName()) || alias.equalsIgnoreCase(current.getName()))
				return current;
			if (current.isNestedJoinTable()) {
				SqlTable nested = findTable(current.getNestedJoin(), alias);
				if (nested != null)
					return nested;
			}
		}
		return null;
	}

	/**
	 * Hands the visitor the statement, its table, its columns, its criteria and last the named
	 * queries of its WITH clause. The parts are not walked further: a visitor descends into
	 * joins, nested queries and conditions itself.
	 */
	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		visitor.visit(this);
		if (getTable() != null)
			visitor.visit(getTable());
		for (SqlColumn column : getColumns())
			visitor.visit(column);
		if (getCriteria() != null)
			visitor.visit(getCriteria());
		visitWith(visitor);
	}

	protected void visitWith(ISqlQueryVisitor visitor) throws Exception
	{
		if (withClause != null) {
			for (SqlCommonTableExpression cte : withClause)
				visitor.visit(cte);
		}
	}

	@Override
	public Object clone()
	{
		try {
			SqlStatement copy = (SqlStatement) super.clone();
			copy.copyFrom(this);
			return copy;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Copies the other statement's parts into this one, cloning the tree below them.
	 */
	protected void copyFrom(SqlStatement other)
	{
		dialect = other.dialect;
		table = other.table == null ? null : (SqlTable) other.table.clone();
		tableName = other.tableName;
		columns = SqlExpression.cloneAll(other.columns);
		criteria = other.criteria == null ? null : (SqlConditionNode) other.criteria.clone();
		parameterList = other.parameterList == null ? null : other.parameterList.clone();
		withClause = SqlExpression.cloneAll(other.withClause);
	}
}
