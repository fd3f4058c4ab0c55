package cdata.sql;

import java.util.Locale;

/**
 * DROP [LOCAL] TABLE | VIEW [IF EXISTS] name.
 */
public class SqlDropStatement extends SqlStatement
{
	private String targetType = "TABLE";
	private boolean ifExists;

	public SqlDropStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlDropStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("DROP");
		StringBuilder type = new StringBuilder();
		SqlToken token = tokenizer.NextToken();
		if (token.equals("LOCAL")) {
			type.append("LOCAL ");
			token = tokenizer.NextToken();
		}
		if (!token.equals("TABLE") && !token.equals("VIEW"))
			throw tokenizer.MalformedSql("DROP " + token.Value + " is not supported.");
		targetType = type.append(token.Value.toUpperCase(Locale.ROOT)).toString();
		if (tokenizer.LookaheadToken2().equals("IF")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("EXISTS");
			ifExists = true;
		}
		setTable(SqlParser.parseTable(tokenizer, dialect));
	}

	/**
	 * What is dropped: TABLE, VIEW or LOCAL VIEW.
	 */
	public String dropTargetType()
	{
		return targetType;
	}

	public boolean hasIfExists()
	{
		return ifExists;
	}
}
