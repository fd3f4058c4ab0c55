package cdata.sql;

/**
 * INSERT INTO table [(columns)] VALUES (...) or INSERT INTO table [(columns)] SELECT ...
 */
public class SqlInsertStatement extends SqlXsertStatement
{
	public SqlInsertStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlInsertStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(tokenizer, dialect);
	}
}
