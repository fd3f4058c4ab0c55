package cdata.sql;

/**
 * RESET SCHEMA CACHE, RESET CONNECTION SCHEMA CACHE, or RESET option.
 */
public class SqlResetStatement extends SqlStatement
{
	private boolean resetSchemaCache;
	private boolean resetConnSchemaCache;
	private String resetOption;

	public SqlResetStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		tokenizer.EnsureNextToken("RESET");
		SqlToken token = tokenizer.NextToken();
		if (token.equals("SCHEMA")) {
			tokenizer.EnsureNextToken("CACHE");
			resetSchemaCache = true;
		} else if (token.equals("CONNECTION") && tokenizer.LookaheadToken2().equals("SCHEMA")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("CACHE");
			resetConnSchemaCache = true;
		} else if (!token.IsEmpty()) {
			resetOption = token.Value;
		} else {
			throw tokenizer.MalformedSql("Expected what to reset but statement ended prematurely.");
		}
	}

	public boolean getResetSchemaCache()
	{
		return resetSchemaCache;
	}

	public boolean getResetConnSchemaCache()
	{
		return resetConnSchemaCache;
	}

	public String getResetOption()
	{
		return resetOption;
	}
}
