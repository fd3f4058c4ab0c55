package cdata.sql;

/**
 * Two queries joined by UNION, UNION ALL, EXCEPT or INTERSECT. The columns and table are those
 * of the left query; ORDER BY, LIMIT and OFFSET apply to the whole.
 */
public class SqlSelectUnionStatement extends SqlQueryStatement
{
	private SqlQueryStatement left;
	private SqlQueryStatement right;
	private UnionType unionType = UnionType.UNION;

	public SqlSelectUnionStatement(SqlQueryStatement left, Dialect dialect)
	{
		super(dialect);
		this.left = left;
	}

	public SqlSelectUnionStatement(SqlQueryStatement left, UnionType unionType, SqlQueryStatement right, Dialect dialect)
	{
		this(left, dialect);
		this.unionType = unionType;
		this.right = right;
	}

	public SqlQueryStatement getLeft()
	{
		return left;
	}

	public SqlQueryStatement getRight()
	{
		return right;
	}

	public void setRight(SqlQueryStatement right)
	{
		this.right = right;
	}

	public UnionType getUnionType()
	{
		return unionType;
	}

	public void setUnionType(UnionType unionType)
	{
		this.unionType = unionType;
	}

	@Override
	public SqlCollection<SqlColumn> getColumns()
	{
		return left.getColumns();
	}

	@Override
	public void setColumns(SqlCollection<? extends SqlColumn> columns)
	{
		left.setColumns(columns);
	}

	@Override
	public SqlTable getTable()
	{
		return left.getTable();
	}

	@Override
	public void setTable(SqlTable table)
	{
		left.setTable(table);
	}

	@Override
	public SqlTable getResolvedTable(String alias)
	{
		return left.getResolvedTable(alias);
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		visitor.visit(this);
		left.accept(visitor);
		right.accept(visitor);
		visitWith(visitor);
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlSelectUnionStatement union = (SqlSelectUnionStatement) other;
		left = (SqlQueryStatement) union.left.clone();
		right = union.right == null ? null : (SqlQueryStatement) union.right.clone();
		unionType = union.unionType;
	}
}
