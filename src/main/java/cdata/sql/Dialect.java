package cdata.sql;

/**
 * Hooks through which a data source's SQL dialect takes part in parsing and in writing SQL back.
 * A hook that returns null leaves the work to the generic parser or builder.
 */
public abstract class Dialect
{
	/**
	 * Parses a statement of the dialect's own, or returns null for the generic parser.
	 */
	public SqlStatement parse(SqlTokenizer tokenizer) throws Exception
	{
		return null;
	}

	/**
	 * Parses a term of the dialect's own, or returns null for the generic parser.
	 */
	public SqlExpression readTerm(SqlTokenizer tokenizer) throws Exception
	{
		return null;
	}

	/**
	 * The name an identifier token stands for.
	 */
	public String parseIdentifierName(SqlToken token) throws Exception
	{
		return token.Value;
	}

	public SqlColumnDefinition parseColumnDefinition(SqlTokenizer tokenizer) throws Exception
	{
		return DialectUtilities.parseColumnDefinition(tokenizer, null, this);
	}

	public AlterAction parseAlterAction(SqlTokenizer tokenizer) throws Exception
	{
		return null;
	}

	public RebuildOptions getRebuildOptions()
	{
		return null;
	}

	public String build(SqlStatement statement) throws Exception
	{
		return null;
	}

	public String writeTerm(SqlExpression term) throws Exception
	{
		return null;
	}

	public String buildSubQuery(SqlQueryStatement query) throws Exception
	{
		return null;
	}

	public String buildTableAlias(SqlTable table) throws Exception
	{
		return null;
	}

	public String buildLimitOffset(SqlExpression limit, SqlExpression offset) throws Exception
	{
		return null;
	}

	public String buildAlterAction(AlterAction action) throws Exception
	{
		return null;
	}

	public String buildColumnDefinition(SqlColumnDefinition column) throws Exception
	{
		return null;
	}

	public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columns) throws Exception
	{
		return null;
	}

	/**
	 * Escapes an identifier for quoting: each closing quote in it is doubled.
	 */
	public String encodeIdentifier(String identifier, String openQuote, String closeQuote)
	{
		if (identifier == null || closeQuote == null || closeQuote.isEmpty())
			return identifier;
		return identifier.replace(closeQuote, closeQuote + closeQuote);
	}
}
