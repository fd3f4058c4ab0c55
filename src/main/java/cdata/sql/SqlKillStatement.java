package cdata.sql;

/**
 * KILL [QUERY] 'query id': stops a running query.
 */
public class SqlKillStatement extends SqlStatement
{
	private final String queryId;

	public SqlKillStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("KILL");
		if (tokenizer.LookaheadToken2().equals("QUERY"))
			tokenizer.NextToken();
		SqlToken id = tokenizer.NextToken();
		if (id.IsEmpty())
			throw tokenizer.MalformedSql("Expected a query id but statement ended prematurely.");
		queryId = id.Value;
	}

	public String getQueryId()
	{
		return queryId;
	}
}
