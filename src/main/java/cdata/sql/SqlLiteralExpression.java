package cdata.sql;

/**
 * Text that is written into the SQL as it stands, such as a keyword argument of a function.
 */
public class SqlLiteralExpression extends SqlExpression
{
	private final String literalValue;

	public SqlLiteralExpression(String literalValue)
	{
		this.literalValue = literalValue;
	}

	public String getLiteralValue()
	{
		return literalValue;
	}

	@Override
	public SqlValue evaluate()
	{
		return new SqlValue(SqlValueType.STRING, literalValue);
	}
}
