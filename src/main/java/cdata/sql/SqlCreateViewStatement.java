package cdata.sql;

/**
 * CREATE [OR REPLACE] [LOCAL] VIEW name [(columns)] AS query. A local view is kept by the driver
 * rather than by the data source.
 */
public class SqlCreateViewStatement extends SqlStatement
{
	private SqlQueryStatement viewQuery;
	private boolean localView;

	public SqlCreateViewStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlCreateViewStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("CREATE");
		if (tokenizer.LookaheadToken2().equals("OR")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("REPLACE");
		}
		parseView(this, tokenizer, dialect);
	}

	/**
	 * [LOCAL] VIEW name [(columns)] AS query, shared by CREATE VIEW and ALTER VIEW.
	 */
	static void parseView(SqlStatement statement, SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		boolean local = false;
		if (tokenizer.LookaheadToken2().equals("LOCAL")) {
			tokenizer.NextToken();
			local = true;
		}
		tokenizer.EnsureNextToken("VIEW");
		statement.setTable(SqlParser.parseTable(tokenizer, dialect));
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
			tokenizer.NextToken();
			statement.setColumns(SqlParser.parseColumnList(tokenizer, statement));
			tokenizer.EnsureNextToken(")");
		}
		tokenizer.EnsureNextToken("AS");
		SqlQueryStatement query = SqlParser.parseQuery(tokenizer, dialect);
		if (statement instanceof SqlCreateViewStatement) {
			((SqlCreateViewStatement) statement).localView = local;
			((SqlCreateViewStatement) statement).viewQuery = query;
		} else {
			((SqlAlterViewStatement) statement).setView(query, local);
		}
	}

	public boolean isLocalView()
	{
		return localView;
	}

	public void setLocalView(boolean localView)
	{
		this.localView = localView;
	}

	public SqlQueryStatement getViewQuery()
	{
		return viewQuery;
	}

	public void setViewQry(SqlQueryStatement viewQuery)
	{
		this.viewQuery = viewQuery;
	}
}
