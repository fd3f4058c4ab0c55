package cdata.sql;

import java.util.Locale;

/**
 * COMMIT [TRANSACTION | WORK] or ROLLBACK [TRANSACTION | WORK].
 */
public class SqlTransactionStatement extends SqlStatement
{
	private final String command;

	public SqlTransactionStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		command = tokenizer.NextToken().Value.toUpperCase(Locale.ROOT);
		if (tokenizer.LookaheadToken2().equals("TRANSACTION") || tokenizer.LookaheadToken2().equals("WORK"))
			tokenizer.NextToken();
	}

	public boolean isCommit()
	{
		return "COMMIT".equals(command);
	}

	public boolean isRollback()
	{
		return "ROLLBACK".equals(command);
	}
}
