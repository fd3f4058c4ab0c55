package cdata.sql;

/**
 * EXEC[UTE] procedure [@name = value | value], ... Each argument is a column whose value is the
 * argument; a positional argument has an empty name.
 */
public class SqlExecStatement extends SqlStatement
{
	public SqlExecStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.NextToken();
		setTable(SqlParser.parseTable(tokenizer, dialect));
		SqlCollection<SqlColumn> arguments = new SqlCollection<SqlColumn>();
		SqlToken next = tokenizer.LookaheadToken2();
		if (!next.IsEmpty() && next.Kind != TokenKind.Semicolon) {
			do {
				String name = "";
				SqlToken token = tokenizer.LookaheadToken2();
				if (token.IsParameter()) {
					int start = tokenizer.currentPosition();
					tokenizer.NextToken();
					if (tokenizer.LookaheadToken2().equals("="))
						tokenizer.NextToken();
					else
						tokenizer.Backtrack(start);
					if (start != tokenizer.currentPosition())
						name = token.Value;
				}
				arguments.add(new SqlGeneralColumn(name, SqlParser.parseExpression(tokenizer, this)));
			} while (SqlParser.acceptComma(tokenizer));
		}
		setColumns(arguments);
	}
}
