package cdata.sql;

import java.util.Locale;

/**
 * CACHE [table] [WITH options] query, which stores a query's rows in a cache table; also
 * CACHE RENAME old TO new and CACHE BEGIN | COMMIT | ROLLBACK TRANSACTION 'id'.
 */
public class SqlCacheStatement extends SqlStatement
{
	private SqlStatement cacheStatement;
	private SqlCollection<SqlCacheOption> options = new SqlCollection<SqlCacheOption>();
	private String newTableName;
	private String transactionCommand;
	private String transactionId;

	public SqlCacheStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlCacheStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("CACHE");
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.equals("RENAME")) {
			tokenizer.NextToken();
			setTable(SqlParser.parseTable(tokenizer, dialect));
			tokenizer.EnsureNextToken("TO");
			newTableName = SqlParser.parseTable(tokenizer, dialect).getName();
			return;
		}
		if (token.equals("BEGIN") || token.equals("COMMIT") || token.equals("ROLLBACK")) {
			transactionCommand = tokenizer.NextToken().Value.toUpperCase(Locale.ROOT);
			tokenizer.EnsureNextToken("TRANSACTION");
			transactionId = tokenizer.NextToken().Value;
			return;
		}
		if (!SqlParser.isQueryAhead(tokenizer) && !token.equals("WITH") && !token.equals("GETDELETED"))
			setTable(SqlParser.parseTable(tokenizer, dialect));
		options = SqlCacheOption.parseOptions(tokenizer, this);
		for (SqlCacheOption option : options) {
			if (option.getOpName().equalsIgnoreCase("TRANSACTIONID"))
				transactionId = option.getOpValue().evaluate().getValueAsString(null);
		}
		if (tokenizer.LookaheadToken2().equals("GETDELETED"))
			cacheStatement = new SqlGetDeletedStatement(tokenizer, dialect);
		else if (!tokenizer.EOF() && tokenizer.LookaheadToken2().Kind != TokenKind.Semicolon)
			cacheStatement = SqlParser.parseQuery(tokenizer, dialect);
		if (cacheStatement != null)
			getParameterList().addAll(cacheStatement.getParameterList());
	}

	public SqlStatement getCacheStatement()
	{
		return cacheStatement;
	}

	public void setCacheStatement(SqlStatement cacheStatement)
	{
		this.cacheStatement = cacheStatement;
	}

	public SqlCollection<SqlCacheOption> getOptions()
	{
		return options;
	}

	private boolean hasOption(String name)
	{
		for (SqlCacheOption option : options) {
			if (option.getOpName().equalsIgnoreCase(name))
				return option.getOpValue().evaluate().getValueAsBool(true);
		}
		return false;
	}

	public boolean isSchemaOnly()
	{
		return hasOption("SCHEMAONLY");
	}

	public boolean isKeepSchema()
	{
		return hasOption("KEEPSCHEMA");
	}

	public boolean isDropExisting()
	{
		return hasOption("DROPEXISTING");
	}

	public boolean isTruncate()
	{
		return hasOption("TRUNCATE");
	}

	public boolean isSkipDeleted()
	{
		return hasOption("SKIPDELETED");
	}

	public boolean isRenameStatement()
	{
		return newTableName != null;
	}

	public String getNewTableName()
	{
		return newTableName;
	}

	public boolean isTransactionStatement()
	{
		return transactionCommand != null;
	}

	public boolean isOpenTransaction()
	{
		return "BEGIN".equals(transactionCommand);
	}

	public boolean isCommitTransaction()
	{
		return "COMMIT".equals(transactionCommand);
	}

	public boolean isRollbackTransaction()
	{
		return "ROLLBACK".equals(transactionCommand);
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlCacheStatement cache = (SqlCacheStatement) other;
		cacheStatement = cache.cacheStatement == null ? null : (SqlStatement) cache.cacheStatement.clone();
		options = cache.options.clone();
		newTableName = cache.newTableName;
		transactionCommand = cache.transactionCommand;
		transactionId = cache.transactionId;
	}
}
