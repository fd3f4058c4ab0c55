package cdata.sql;

/**
 * One name[=value] option of a WITH clause of CACHE or REPLICATE.
 */
public class SqlCacheOption
{
	private final String opName;
	private final SqlExpression opValue;

	public SqlCacheOption(String opName, SqlExpression opValue)
	{
		this.opName = opName;
		this.opValue = opValue;
	}

	public String getOpName()
	{
		return opName;
	}

	/**
	 * The value, or TRUE for an option written without one.
	 */
	public SqlExpression getOpValue()
	{
		return opValue;
	}

	/**
	 * WITH name [= value], ... as a list of options.
	 */
	static SqlCollection<SqlCacheOption> parseOptions(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlCollection<SqlCacheOption> options = new SqlCollection<SqlCacheOption>();
		if (!tokenizer.LookaheadToken2().equals("WITH"))
			return options;
		tokenizer.NextToken();
		do {
			String name = tokenizer.NextIdentifier().Value;
			SqlExpression value = new SqlValueExpression(SqlValue.getTrueValueInstance());
			if (tokenizer.LookaheadToken2().equals("=")) {
				tokenizer.NextToken();
				value = SqlParser.parseTerm(tokenizer, owner);
			}
			options.add(new SqlCacheOption(name, value));
		} while (SqlParser.acceptComma(tokenizer));
		return options;
	}
}
