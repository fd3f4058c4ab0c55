package cdata.sql;

import java.sql.Types;

/**
 * The JDBC type and size that an expression or formula yields.
 */
public class ResultDataType
{
	public static final ResultDataType BOOLEAN = new ResultDataType(Types.BOOLEAN, 1, 1, 0);

	public int DataType;
	public int ColumnSize;
	public int Precision;
	public int Scale;

	public ResultDataType(int dataType, int columnSize, int precision, int scale)
	{
		DataType = dataType;
		ColumnSize = columnSize;
		Precision = precision;
		Scale = scale;
	}
}
