package cdata.sql;

/**
 * REPLICATE target [(column definitions)] [WITH options] [query | table], or
 * REPLICATE ALL [INCLUDE (tables)] [EXCLUDE (tables)] [EXCLUDE COLUMNS (columns)] [WITH options].
 */
public class SqlReplicateStatement extends SqlStatement
{
	private SqlStatement cacheStatement;
	private SqlCollection<SqlCacheOption> options = new SqlCollection<SqlCacheOption>();
	private SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection<SqlColumnDefinition>();
	private SqlCollection<SqlTable> includedTables = new SqlCollection<SqlTable>();
	private SqlCollection<SqlTable> excludedTables = new SqlCollection<SqlTable>();
	private SqlCollection<SqlColumn> excludedColumns = new SqlCollection<SqlColumn>();
	private boolean replicateAll;

	public SqlReplicateStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlReplicateStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("REPLICATE");
		if (tokenizer.LookaheadToken2().equals("ALL")) {
			tokenizer.NextToken();
			replicateAll = true;
			while (tokenizer.LookaheadToken2().equals("INCLUDE") || tokenizer.LookaheadToken2().equals("EXCLUDE")) {
				boolean include = tokenizer.NextToken().equals("INCLUDE");
				if (!include && tokenizer.LookaheadToken2().equals("COLUMNS")) {
					tokenizer.NextToken();
					tokenizer.EnsureNextToken("(");
					excludedColumns.addAll(SqlParser.parseColumnList(tokenizer, this));
					tokenizer.EnsureNextToken(")");
					continue;
				}
				tokenizer.EnsureNextToken("(");
				do {
					(include ? includedTables : excludedTables).add(SqlParser.parseTable(tokenizer, dialect));
				} while (SqlParser.acceptComma(tokenizer));
				tokenizer.EnsureNextToken(")");
			}
			options = SqlCacheOption.parseOptions(tokenizer, this);
			return;
		}
		setTable(SqlParser.parseTable(tokenizer, dialect));
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open && !SqlParser.isQueryAhead(tokenizer)) {
			tokenizer.NextToken();
			do {
				columnDefinitions.add(dialect != null ? dialect.parseColumnDefinition(tokenizer)
					: DialectUtilities.parseColumnDefinition(tokenizer, null, null));
			} while (SqlParser.acceptComma(tokenizer));
			tokenizer.EnsureNextToken(")");
		}
		options = SqlCacheOption.parseOptions(tokenizer, this);
		if (SqlParser.isQueryAhead(tokenizer)) {
			cacheStatement = SqlParser.parseQuery(tokenizer, dialect);
			getParameterList().addAll(cacheStatement.getParameterList());
		}
	}

	/**
	 * Whether every table of the source is replicated.
	 */
	public boolean isReplicateAllQuery()
	{
		return replicateAll;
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

	public void setOptions(SqlCollection<SqlCacheOption> options)
	{
		this.options = options;
	}

	public SqlCollection<SqlColumnDefinition> getColumnDefinitions()
	{
		return columnDefinitions;
	}

	public void setColumnDefinitions(SqlCollection<SqlColumnDefinition> columnDefinitions)
	{
		this.columnDefinitions = columnDefinitions;
	}

	public SqlCollection<SqlTable> getIncludedTables()
	{
		return includedTables;
	}

	public SqlCollection<SqlTable> getExcludedTables()
	{
		return excludedTables;
	}

	public SqlCollection<SqlColumn> getExcludedColumns()
	{
		return excludedColumns;
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlReplicateStatement replicate = (SqlReplicateStatement) other;
		cacheStatement = replicate.cacheStatement == null ? null : (SqlStatement) replicate.cacheStatement.clone();
		options = replicate.options.clone();
		columnDefinitions = SqlExpression.cloneAll(replicate.columnDefinitions);
		includedTables = replicate.includedTables.clone();
		excludedTables = replicate.excludedTables.clone();
		excludedColumns = replicate.excludedColumns.clone();
		replicateAll = replicate.replicateAll;
	}
}
