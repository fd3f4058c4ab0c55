package cdata.sql;

/**
 * An INTERVAL literal such as INTERVAL '1' DAY or INTERVAL -'1-2' YEAR TO MONTH.
 */
public class SqlIntervalExpression extends SqlExpression
{
	private final String sign;
	private SqlExpression ivValue;
	private final String startField;
	private final String endField;

	public SqlIntervalExpression(String sign, SqlExpression ivValue, String startField, String endField)
	{
		this.sign = sign;
		this.ivValue = ivValue;
		this.startField = startField;
		this.endField = endField;
	}

	public String getSign()
	{
		return sign;
	}

	public SqlExpression getIvValue()
	{
		return ivValue;
	}

	public String getStartField()
	{
		return startField;
	}

	public String getEndField()
	{
		return endField;
	}

	@Override
	public Object clone()
	{
		SqlIntervalExpression copy = (SqlIntervalExpression) super.clone();
		copy.ivValue = cloneOf(ivValue);
		return copy;
	}
}
