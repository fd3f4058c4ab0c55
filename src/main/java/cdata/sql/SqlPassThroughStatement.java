package cdata.sql;

/**
 * SQL that is sent to the data source as written, without being parsed.
 */
public class SqlPassThroughStatement extends SqlStatement
{
	private String sqlText;

	public SqlPassThroughStatement(Dialect dialect)
	{
		super(dialect);
	}

	/**
	 * Takes the rest of the tokenizer's text as the SQL.
	 */
	public SqlPassThroughStatement(SqlTokenizer tokenizer, Dialect dialect)
	{
		super(dialect);
		sqlText = tokenizer.getInputText().substring(tokenizer.currentPosition()).trim();
		tokenizer.Backtrack(tokenizer.getInputText().length());
	}

	public String getSqlText()
	{
		return sqlText;
	}

	public void setSqlText(String sqlText)
	{
		this.sqlText = sqlText;
	}
}
