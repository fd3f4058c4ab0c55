package cdata.sql;

/**
 * A data type as written in DDL: its name and the size factors in parentheses, as in
 * DECIMAL(10, 2).
 */
public class DataTypeDefinition
{
	private final String dataType;
	private final String[] factors;

	public DataTypeDefinition(String dataType, String[] factors)
	{
		this.dataType = dataType;
		this.factors = factors;
	}

	public String getDataType()
	{
		return dataType;
	}

	public String[] getFactors()
	{
		return factors;
	}
}
