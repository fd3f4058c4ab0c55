package cdata.sql;

import JalraTor.ConnectorException;

/**
 * ALTER TABLE [IF EXISTS] name action, where the action adds, drops, alters or renames columns,
 * or renames the table. A dialect reads actions of its own first.
 */
public class SqlAlterTableStatement extends SqlStatement
{
	private AlterTableAction alterTableAction;
	private boolean ifExists;

	public SqlAlterTableStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlAlterTableStatement(boolean ifExists, AlterTableAction action)
	{
		super(null);
		this.ifExists = ifExists;
		this.alterTableAction = action;
	}

	public SqlAlterTableStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("ALTER");
		tokenizer.EnsureNextToken("TABLE");
		if (tokenizer.LookaheadToken2().equals("IF")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("EXISTS");
			ifExists = true;
		}
		setTable(SqlParser.parseTable(tokenizer, dialect));
		if (dialect != null) {
			int start = tokenizer.currentPosition();
			AlterAction own = dialect.parseAlterAction(tokenizer);
			if (own instanceof AlterTableAction) {
				alterTableAction = (AlterTableAction) own;
				return;
			}
			tokenizer.Backtrack(start);
		}
		alterTableAction = parseAction(tokenizer);
	}

	private AlterTableAction parseAction(SqlTokenizer tokenizer) throws Exception
	{
		SqlToken token = tokenizer.NextToken();
		if (token.equals("ADD")) {
			boolean columnKeyword = acceptWord(tokenizer, "COLUMN");
			boolean ifNotExists = false;
			if (tokenizer.LookaheadToken2().equals("IF")) {
				tokenizer.NextToken();
				tokenizer.EnsureNextToken("NOT");
				tokenizer.EnsureNextToken("EXISTS");
				ifNotExists = true;
			}
			SqlCollection<SqlColumnDefinition> columns = new SqlCollection<SqlColumnDefinition>();
			boolean parenthesized = tokenizer.LookaheadToken2().Kind == TokenKind.Open;
			if (parenthesized)
				tokenizer.NextToken();
			while (true) {
				columns.add(parseColumnDefinition(tokenizer));
				if (!SqlParser.acceptComma(tokenizer))
					break;
				if (!parenthesized && acceptWord(tokenizer, "ADD"))
					acceptWord(tokenizer, "COLUMN");
			}
			if (parenthesized)
				tokenizer.EnsureNextToken(")");
			return new AddColumnAction(columns, columnKeyword, ifNotExists);
		}
		if (token.equals("DROP")) {
			acceptWord(tokenizer, "COLUMN");
			boolean ifExistsForColumn = false;
			if (tokenizer.LookaheadToken2().equals("IF")) {
				tokenizer.NextToken();
				tokenizer.EnsureNextToken("EXISTS");
				ifExistsForColumn = true;
			}
			SqlCollection<SqlColumnDefinition> columns = new SqlCollection<SqlColumnDefinition>();
			while (true) {
				SqlColumnDefinition column = new SqlColumnDefinition();
				column.ColumnName = SqlParser.identifierName(tokenizer.NextIdentifier(), dialect);
				columns.add(column);
				if (!SqlParser.acceptComma(tokenizer))
					break;
				if (acceptWord(tokenizer, "DROP"))
					acceptWord(tokenizer, "COLUMN");
			}
			return new DropColumnAction(columns, ifExistsForColumn);
		}
		if (token.equals("ALTER") || token.equals("MODIFY")) {
			acceptWord(tokenizer, "COLUMN");
			SqlCollection<SqlColumnDefinition> columns = new SqlCollection<SqlColumnDefinition>();
			columns.add(parseColumnDefinition(tokenizer));
			return new AlterColumnAction(columns);
		}
		if (token.equals("RENAME")) {
			if (acceptWord(tokenizer, "TO") || acceptWord(tokenizer, "AS"))
				return new ReNameTableAction(SqlParser.parseTable(tokenizer, dialect));
			acceptWord(tokenizer, "COLUMN");
			SqlGeneralColumn source = new SqlGeneralColumn(SqlParser.identifierName(tokenizer.NextIdentifier(), dialect));
			tokenizer.EnsureNextToken("TO");
			SqlGeneralColumn target = new SqlGeneralColumn(SqlParser.identifierName(tokenizer.NextIdentifier(), dialect));
			return new ReNameColumnAction(source, target);
		}
		throw tokenizer.MalformedSql("Unsupported ALTER TABLE action " + token.Value + ".");
	}

	private SqlColumnDefinition parseColumnDefinition(SqlTokenizer tokenizer) throws Exception
	{
		return dialect != null ? dialect.parseColumnDefinition(tokenizer) : DialectUtilities.parseColumnDefinition(tokenizer, null, null);
	}

	private static boolean acceptWord(SqlTokenizer tokenizer, String word) throws ConnectorException
	{
		if (tokenizer.LookaheadToken2().equals(word)) {
			tokenizer.NextToken();
			return true;
		}
		return false;
	}

	public AlterTableAction getAlterTableAction()
	{
		return alterTableAction;
	}

	public void setAlterTableAction(AlterTableAction alterTableAction)
	{
		this.alterTableAction = alterTableAction;
	}

	public boolean hasIfExists()
	{
		return ifExists;
	}
}
