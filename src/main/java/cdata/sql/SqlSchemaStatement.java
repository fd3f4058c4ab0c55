package cdata.sql;

/**
 * CREATE SCHEMA name or DROP SCHEMA [IF EXISTS] name.
 */
public class SqlSchemaStatement extends SqlStatement
{
	private final boolean create;
	private final String schemaName;

	public SqlSchemaStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		create = tokenizer.NextToken().equals("CREATE");
		tokenizer.EnsureNextToken("SCHEMA");
		if (!create && tokenizer.LookaheadToken2().equals("IF")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("EXISTS");
		}
		schemaName = SqlParser.identifierName(tokenizer.NextIdentifier(), dialect);
	}

	public boolean isCreate()
	{
		return create;
	}

	public String getSchemaName()
	{
		return schemaName;
	}
}
