package cdata.sql;

/**
 * ALTER [LOCAL] VIEW name [(columns)] AS query.
 */
public class SqlAlterViewStatement extends SqlStatement
{
	private SqlQueryStatement viewQuery;
	private boolean localView;

	public SqlAlterViewStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("ALTER");
		SqlCreateViewStatement.parseView(this, tokenizer, dialect);
	}

	void setView(SqlQueryStatement viewQuery, boolean localView)
	{
		this.viewQuery = viewQuery;
		this.localView = localView;
	}

	public boolean isLocalView()
	{
		return localView;
	}

	public SqlQueryStatement getViewQuery()
	{
		return viewQuery;
	}
}
