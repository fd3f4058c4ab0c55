package cdata.sql;

/**
 * CHECKCACHE cache_table AGAINST source [WITH REPAIR [SKIPMODIFIED] [SKIPDELETED]]
 * [START start_date] [END end_date]: compares a cache table with its source.
 */
public class SqlCheckCacheStatement extends SqlStatement
{
	private SqlTable againstTable;
	private boolean withRepair;
	private boolean skipModified;
	private boolean skipDeleted;
	private SqlExpression startDate;
	private SqlExpression endDate;

	public SqlCheckCacheStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("CHECKCACHE");
		setTable(SqlParser.parseTable(tokenizer, dialect));
		tokenizer.EnsureNextToken("AGAINST");
		if (SqlParser.isQueryAhead(tokenizer)) {
			tokenizer.EnsureNextToken("(");
			SqlQueryStatement query = SqlParser.parseQuery(tokenizer, dialect);
			tokenizer.EnsureNextToken(")");
			againstTable = SqlTable.createNestedQueryBuilder(query).build();
		} else {
			againstTable = SqlParser.parseTable(tokenizer, dialect);
		}
		if (tokenizer.LookaheadToken2().equals("WITH")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("REPAIR");
			withRepair = true;
			while (tokenizer.LookaheadToken2().equals("SKIPMODIFIED") || tokenizer.LookaheadToken2().equals("SKIPDELETED")) {
				if (tokenizer.NextToken().equals("SKIPMODIFIED"))
					skipModified = true;
				else
					skipDeleted = true;
			}
		}
		if (tokenizer.LookaheadToken2().equals("START")) {
			tokenizer.NextToken();
			startDate = SqlParser.parseTerm(tokenizer, this);
		}
		if (tokenizer.LookaheadToken2().equals("END")) {
			tokenizer.NextToken();
			endDate = SqlParser.parseTerm(tokenizer, this);
		}
	}

	public SqlTable getAgainstTable()
	{
		return againstTable;
	}

	/**
	 * The table the cache is filled from: the AGAINST table, or the table of its query.
	 */
	public SqlTable getSourceTable()
	{
		return againstTable != null && againstTable.isNestedQueryTable() ? againstTable.getQuery().getTable() : againstTable;
	}

	public boolean isWithRepair()
	{
		return withRepair;
	}

	public boolean isSkipModified()
	{
		return skipModified;
	}

	public boolean isSkipDeleted()
	{
		return skipDeleted;
	}

	public SqlExpression getStartDate()
	{
		return startDate;
	}

	public SqlExpression getEndDate()
	{
		return endDate;
	}
}
