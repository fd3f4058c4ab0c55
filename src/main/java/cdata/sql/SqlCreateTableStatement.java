package cdata.sql;

import java.util.Locale;

/**
 * CREATE [TEMPORARY | LOCAL | GLOBAL TEMPORARY] TABLE [IF NOT EXISTS] name (column definitions
 * [, PRIMARY KEY (columns)]) [ON COMMIT action].
 */
public class SqlCreateTableStatement extends SqlStatement
{
	private SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection<SqlColumnDefinition>();
	private boolean createIfNotExists;
	private String tableType;
	private String commitType;

	public SqlCreateTableStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlCreateTableStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("CREATE");
		StringBuilder type = new StringBuilder();
		while (!tokenizer.LookaheadToken2().equals("TABLE")) {
			SqlToken token = tokenizer.NextToken();
			if (token.IsEmpty())
				throw tokenizer.MalformedSql("Expected TABLE but statement ended prematurely.");
			if (type.length() > 0)
				type.append(' ');
			type.append(token.Value.toUpperCase(Locale.ROOT));
		}
		tableType = type.length() == 0 ? null : type.toString();
		tokenizer.EnsureNextToken("TABLE");
		if (tokenizer.LookaheadToken2().equals("IF")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("NOT");
			tokenizer.EnsureNextToken("EXISTS");
			createIfNotExists = true;
		}
		setTable(SqlParser.parseTable(tokenizer, dialect));
		tokenizer.EnsureNextToken("(");
		do {
			if (tokenizer.LookaheadToken2().equals("PRIMARY") || tokenizer.LookaheadToken2().equals("CONSTRAINT")) {
				parsePrimaryKey(tokenizer);
				continue;
			}
			columnDefinitions.add(dialect != null ? dialect.parseColumnDefinition(tokenizer)
				: DialectUtilities.parseColumnDefinition(tokenizer, null, null));
		} while (SqlParser.acceptComma(tokenizer));
		tokenizer.EnsureNextToken(")");
		if (tokenizer.LookaheadToken2().equals("ON")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("COMMIT");
			StringBuilder action = new StringBuilder();
			while (!tokenizer.EOF() && tokenizer.LookaheadToken2().Kind == TokenKind.Identifier) {
				if (action.length() > 0)
					action.append(' ');
				action.append(tokenizer.NextToken().Value.toUpperCase(Locale.ROOT));
			}
			commitType = action.toString();
		}
	}

	/**
	 * [CONSTRAINT name] PRIMARY KEY (a, b) marks the named columns as the key.
	 */
	private void parsePrimaryKey(SqlTokenizer tokenizer) throws Exception
	{
		if (tokenizer.LookaheadToken2().equals("CONSTRAINT")) {
			tokenizer.NextToken();
			tokenizer.NextIdentifier();
		}
		tokenizer.EnsureNextToken("PRIMARY");
		tokenizer.EnsureNextToken("KEY");
		tokenizer.EnsureNextToken("(");
		do {
			String name = SqlParser.identifierName(tokenizer.NextIdentifier(), dialect);
			boolean found = false;
			for (SqlColumnDefinition definition : columnDefinitions) {
				if (definition.ColumnName.equalsIgnoreCase(name)) {
					definition.IsKey = true;
					definition.IsNullable = false;
					found = true;
				}
			}
			if (!found)
				throw tokenizer.MalformedSql("The key column " + name + " is not defined in the table.");
		} while (SqlParser.acceptComma(tokenizer));
		tokenizer.EnsureNextToken(")");
	}

	public SqlCollection<SqlColumnDefinition> getColumnDefinitions()
	{
		return columnDefinitions;
	}

	public void setColumnDefinition(SqlCollection<SqlColumnDefinition> columnDefinitions)
	{
		this.columnDefinitions = columnDefinitions;
	}

	public boolean getCreateIfNotExists()
	{
		return createIfNotExists;
	}

	/**
	 * The words between CREATE and TABLE, such as TEMPORARY, or null.
	 */
	public String getTableType()
	{
		return tableType;
	}

	public void setTableType(String tableType)
	{
		this.tableType = tableType;
	}

	public String getCommitType()
	{
		return commitType;
	}

	public void setCommitType(String commitType)
	{
		this.commitType = commitType;
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlCreateTableStatement create = (SqlCreateTableStatement) other;
		columnDefinitions = SqlExpression.cloneAll(create.columnDefinitions);
		createIfNotExists = create.createIfNotExists;
		tableType = create.tableType;
		commitType = create.commitType;
	}
}
