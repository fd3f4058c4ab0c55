package cdata.sql;

/**
 * A literal value, or a parameter such as @p1 or ? whose value is bound before execution.
 */
public class SqlValueExpression extends SqlExpression
{
	private final String parameterName;
	private SqlValue value;

	public SqlValueExpression(String parameterName)
	{
		this.parameterName = parameterName;
	}

	public SqlValueExpression(String parameterName, SqlValue value)
	{
		this.parameterName = parameterName;
		this.value = value;
	}

	public SqlValueExpression(SqlValue value)
	{
		this(null, value);
	}

	public SqlValueExpression(SqlValueType valueType, String value)
	{
		this(null, new SqlValue(valueType, value));
	}

	public static SqlValueExpression getNullValueInstance()
	{
		return new SqlValueExpression(SqlValue.getNullValueInstance());
	}

	public static SqlValueExpression getTrueValueInstance()
	{
		return new SqlValueExpression(SqlValue.getTrueValueInstance());
	}

	public static SqlValueExpression getFalseInstance()
	{
		return new SqlValueExpression(new SqlValue(SqlValueType.BOOLEAN, "FALSE"));
	}

	public boolean isParameter()
	{
		return parameterName != null;
	}

	public String getParameterName()
	{
		return parameterName;
	}

	/**
	 * Binds a value to a parameter, or replaces the value of a literal.
	 */
	public void updateValue(SqlValue value)
	{
		this.value = value;
	}

	public Object getParameterValue()
	{
		return value == null ? null : value.getOriginalValue();
	}

	public String getParameterValueAsString()
	{
		return value == null ? null : value.getValueAsString(null);
	}

	public int getParameterDataType()
	{
		return value == null ? java.sql.Types.NULL : value.getDataType();
	}

	public String getValueAsString()
	{
		return evaluate().getValueAsString(null);
	}

	/**
	 * The parameter in the form the target's options write it, such as ? or :p1.
	 */
	public String getValueAsNamedParameter(RebuildOptions options)
	{
		return options == null ? parameterName : options.formatParameter(parameterName);
	}

	@Override
	public boolean isEvaluatable()
	{
		return value != null;
	}

	@Override
	public SqlValue evaluate()
	{
		return value == null ? SqlValue.getNullValueInstance() : value;
	}

	/**
	 * A copy under another parameter name, bound to the same value.
	 */
	public SqlValueExpression clone(String parameterName)
	{
		return new SqlValueExpression(parameterName, value);
	}

	/**
	 * A parameter stays shared between copies, so that binding it binds every copy.
	 */
	@Override
	public Object clone()
	{
		return isParameter() ? this : super.clone();
	}

	@Override
	public String toString()
	{
		return parameterName != null ? parameterName : evaluate().toString();
	}
}
