package cdata.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HexFormat;

/**
 * A value handed to a statement: its name, java.sql.Types code, direction (0 input; the callers
 * use 3 for a procedure's return value) and the value as the caller gave it.
 */
public class QueryParameter
{
	private String name;
	private int dataType;
	private int direction;
	private Object value;
	private SourceDataTimeFormats sourceDateTimeFormats;
	public QueryParameter(String name, int dataType, Object value)
	{
		this.name = name;
		this.dataType = dataType;
		this.value = value;
	}
	/**
	 * A parameter bound with the given direction.
	 */
	public QueryParameter(String name, int dataType, int direction, Object value)
	{
		this(name, dataType, value);
		this.direction = direction;
	}
	/**
	 * The data type is taken from the class of the value; a null value is typed VARCHAR.
	 */
	public QueryParameter(String name, Object value)
	{
		this(name, dataTypeOf(value), value);
	}
	private static int dataTypeOf(Object value)
	{
		if(value instanceof Integer)
		{
			return Types.INTEGER;
		}
		if(value instanceof Long || value instanceof BigInteger)
		{
			return Types.BIGINT;
		}
		if(value instanceof Short)
		{
			return Types.SMALLINT;
		}
		if(value instanceof Byte)
		{
			return Types.TINYINT;
		}
		if(value instanceof Boolean)
		{
			return Types.BOOLEAN;
		}
		if(value instanceof Double)
		{
			return Types.DOUBLE;
		}
		if(value instanceof Float)
		{
			return Types.REAL;
		}
		if(value instanceof BigDecimal)
		{
			return Types.DECIMAL;
		}
		if(value instanceof java.sql.Date)
		{
			return Types.DATE;
		}
		if(value instanceof Time)
		{
			return Types.TIME;
		}
		if(value instanceof Timestamp || value instanceof java.util.Date)
		{
			return Types.TIMESTAMP;
		}
		if(value instanceof byte[])
		{
			return Types.VARBINARY;
		}
		return Types.VARCHAR;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public int getDataType()
	{
		return dataType;
	}
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}
	public int getDirection()
	{
		return direction;
	}
	public void setDirection(int direction)
	{
		this.direction = direction;
	}
	public Object getOriginalValue()
	{
		return value;
	}
	public void setValue(Object value)
	{
		this.value = value;
	}
	/**
	 * The formats that dates and times are written in by getValueAsString.
	 */
	public void setSourceDateTimeFormats(SourceDataTimeFormats formats)
	{
		this.sourceDateTimeFormats = formats;
	}
	/**
	 * The value as text: dates and times in the source formats (the defaults of SqlValue when
	 * none were set), decimals without exponent, bytes as hex digits; null stays null.
	 */
	public String getValueAsString()
	{
		if(value == null)
		{
			return null;
		}
		SourceDataTimeFormats formats = (sourceDateTimeFormats == null) ? SqlValue.DEFAULTDATETIMEFORMATS : sourceDateTimeFormats;
		if(value instanceof java.sql.Date)
		{
			return new SimpleDateFormat(formats.getDateFormat()).format(value);
		}
		if(value instanceof Time)
		{
			return new SimpleDateFormat(formats.getTimeFormat()).format(value);
		}
		if(value instanceof Timestamp)
		{
			return new SimpleDateFormat(formats.getTimestampFormat()).format(value);
		}
		if(value instanceof java.util.Date)
		{
			return new SimpleDateFormat(formats.getDateTimeFormat()).format(value);
		}
		if(value instanceof BigDecimal)
		{
			return ((BigDecimal)value).toPlainString();
		}
		if(value instanceof byte[])
		{
			return HexFormat.of().formatHex((byte[])value);
		}
		return value.toString();
	}
}
