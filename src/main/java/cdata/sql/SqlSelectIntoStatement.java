package cdata.sql;

/**
 * SELECT ... INTO table FROM ...: a query whose rows are written into a new table.
 */
public class SqlSelectIntoStatement extends SqlStatement
{
	private SqlSelectStatement select;

	public SqlSelectIntoStatement(SqlSelectStatement select)
	{
		super(select == null ? null : select.getDialectProcessor());
		this.select = select;
		if (select != null) {
			setTable(select.getIntoTable());
			setParameterList(select.getParameterList());
		}
	}

	public SqlSelectStatement getSelect()
	{
		return select;
	}

	@Override
	public SqlCollection<SqlColumn> getColumns()
	{
		return select.getColumns();
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		visitor.visit(this);
		select.accept(visitor);
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		select = (SqlSelectStatement) ((SqlSelectIntoStatement) other).select.clone();
	}
}
