package cdata.sql;

/**
 * DELETE [FROM] table [alias] [WHERE criteria]. A delete driven by a query keeps the query in
 * getSelect.
 */
public class SqlDeleteStatement extends SqlStatement
{
	private SqlQueryStatement select;

	public SqlDeleteStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlDeleteStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("DELETE");
		if (tokenizer.LookaheadToken2().equals("FROM"))
			tokenizer.NextToken();
		SqlTable target = SqlParser.parseTable(tokenizer, dialect);
		String alias = SqlParser.parseAlias(tokenizer, dialect);
		setTable(alias == null ? target : SqlTable.createBuilder(null).setParts(target.getParts()).setAlias(alias).build());
		setCriteria(SqlParser.parseWhereClause(tokenizer, this));
	}

	public SqlQueryStatement getSelect()
	{
		return select;
	}

	public void setSelect(SqlQueryStatement select)
	{
		this.select = select;
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlDeleteStatement delete = (SqlDeleteStatement) other;
		select = delete.select == null ? null : (SqlQueryStatement) delete.select.clone();
	}
}
