package cdata.sql;

/**
 * CALL procedure(arguments), or the JDBC escape {[? =] CALL procedure(arguments)}. The
 * arguments are the statement's parameter list.
 */
public class SqlCallSPStatement extends SqlStatement
{
	private boolean escaped;
	private SqlValueExpression returnParameter;

	public SqlCallSPStatement(Dialect dialect)
	{
		super(dialect);
	}

	/**
	 * @param escaped whether the call is written inside the {CALL ...} escape
	 */
	public SqlCallSPStatement(SqlTokenizer tokenizer, Dialect dialect, boolean escaped) throws Exception
	{
		super(dialect);
		this.escaped = escaped;
		tokenizer.EnsureNextToken("CALL");
		setTable(SqlParser.parseTable(tokenizer, dialect));
		SqlCollection<SqlValueExpression> arguments = new SqlCollection<SqlValueExpression>();
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
			tokenizer.NextToken();
			if (tokenizer.LookaheadToken2().Kind != TokenKind.Close) {
				SqlSelectStatement scope = new SqlSelectStatement(dialect);
				do {
					SqlExpression argument = SqlParser.parseExpression(tokenizer, scope);
					if (!(argument instanceof SqlValueExpression))
						throw tokenizer.MalformedSql("A procedure argument must be a value or a parameter.");
					arguments.add((SqlValueExpression) argument);
				} while (SqlParser.acceptComma(tokenizer));
			}
			tokenizer.EnsureNextToken(")");
		}
		setParameterList(arguments);
	}

	public boolean isEscaped()
	{
		return escaped;
	}

	public SqlValueExpression getReturnParameter()
	{
		return returnParameter;
	}

	void setReturnParameter(SqlValueExpression returnParameter)
	{
		this.returnParameter = returnParameter;
	}

	/**
	 * The procedure's name as written, with its qualifiers.
	 */
	public String getSPName()
	{
		return table == null ? tableName : table.getFullName();
	}
}
