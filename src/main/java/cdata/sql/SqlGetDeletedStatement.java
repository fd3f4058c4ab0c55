package cdata.sql;

/**
 * GETDELETED FROM table [WHERE criteria]: asks the source for the rows deleted from a table.
 */
public class SqlGetDeletedStatement extends SqlStatement
{
	public SqlGetDeletedStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlGetDeletedStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("GETDELETED");
		tokenizer.EnsureNextToken("FROM");
		setTable(SqlParser.parseTable(tokenizer, dialect));
		setCriteria(SqlParser.parseWhereClause(tokenizer, this));
	}
}
