package cdata.sql;

import JalraTor.DateTimeValue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A literal value of a SQL expression: the value as written or bound, its kind and its JDBC type.
 */
public class SqlValue
{
	public static final SourceDataTimeFormats DEFAULTDATETIMEFORMATS = new SourceDataTimeFormats(
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd", "HH:mm:ss");

	private static final SqlValue NULL_VALUE = new SqlValue(SqlValueType.NULL, null);
	private static final SqlValue TRUE_VALUE = new SqlValue(SqlValueType.BOOLEAN, "TRUE");
	private static final SqlValue FALSE_VALUE = new SqlValue(SqlValueType.BOOLEAN, "FALSE");
	private static final SqlValue EMPTY_STRING = new SqlValue(SqlValueType.STRING, "");

	private final SqlValueType valueType;
	private final int dataType;
	private final Object value;
	private Object culture;
	private ResultDataType resultDataType;

	public SqlValue(SqlValueType valueType, Object value)
	{
		this.valueType = value == null ? SqlValueType.NULL : valueType;
		this.value = value;
		this.dataType = dataTypeOf(this.valueType, value);
	}

	public SqlValue(SqlValueType valueType, Object value, Object culture)
	{
		this(valueType, value);
		this.culture = culture;
	}

	public SqlValue(int dataType, Object value, SourceDataTimeFormats formats)
	{
		this.value = value;
		this.valueType = value == null ? SqlValueType.NULL : valueTypeOf(dataType);
		this.dataType = dataType;
	}

	public SqlValue(int dataType, Object value, SourceDataTimeFormats formats, ResultDataType resultDataType)
	{
		this(dataType, value, formats);
		this.resultDataType = resultDataType;
	}

	public static SqlValue getNullValueInstance()
	{
		return NULL_VALUE;
	}

	public static SqlValue getTrueValueInstance()
	{
		return TRUE_VALUE;
	}

	public static SqlValue getFalseValueInstance()
	{
		return FALSE_VALUE;
	}

	public static SqlValue getEmptyStringInstance()
	{
		return EMPTY_STRING;
	}

	public static SqlValueType valueTypeOf(int dataType)
	{
		switch (dataType) {
			case Types.NULL:
				return SqlValueType.NULL;
			case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
			case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
				return SqlValueType.STRING;
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
				return SqlValueType.NUMBER;
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE:
				return SqlValueType.DATETIME;
			case Types.BIT: case Types.BOOLEAN:
				return SqlValueType.BOOLEAN;
			default:
				return SqlValueType.UNKNOWN;
		}
	}

	static int dataTypeOf(SqlValueType valueType, Object value)
	{
		switch (valueType) {
			case NULL:
				return Types.NULL;
			case STRING:
				return Types.VARCHAR;
			case DATETIME:
				return Types.TIMESTAMP;
			case BOOLEAN:
				return Types.BOOLEAN;
			case NUMBER:
				if (value instanceof Integer || value instanceof Short || value instanceof Byte)
					return Types.INTEGER;
				if (value instanceof Long)
					return Types.BIGINT;
				if (value instanceof Double || value instanceof Float)
					return Types.DOUBLE;
				if (value instanceof BigDecimal)
					return Types.DECIMAL;
				String text = String.valueOf(value).trim();
				if (text.matches("[-+]?\\d+")) {
					return text.replaceFirst("^[-+]", "").length() < 10 ? Types.INTEGER : Types.BIGINT;
				}
				return text.matches("(?i).*[eE].*") ? Types.DOUBLE : Types.DECIMAL;
			default:
				return Types.OTHER;
		}
	}

	public boolean isNull()
	{
		return valueType == SqlValueType.NULL;
	}

	public SqlValueType getValueType()
	{
		return valueType;
	}

	public int getDataType()
	{
		return dataType;
	}

	public Object getOriginalValue()
	{
		return value;
	}

	public Object getCulture()
	{
		return culture;
	}

	public ResultDataType getResultDataType()
	{
		return resultDataType;
	}

	/**
	 * Writes a Java value as SQL value text: dates and times in the given formats, numbers
	 * without exponent, anything else as its text; null gives the default.
	 */
	public static String getValueAsString(Object value, String defaultValue, SourceDataTimeFormats formats, Locale locale)
	{
		if (value == null)
			return defaultValue;
		SourceDataTimeFormats f = formats == null ? DEFAULTDATETIMEFORMATS : formats;
		Locale l = locale == null ? Locale.ROOT : locale;
		if (value instanceof DateTimeValue)
			return ((DateTimeValue) value).format(f.getDateTimeFormat(), true, l);
		if (value instanceof java.util.Date) {
			String pattern = value instanceof Timestamp ? f.getTimestampFormat()
				: value instanceof java.sql.Date ? f.getDateFormat()
				: value instanceof java.sql.Time ? f.getTimeFormat() : f.getDateTimeFormat();
			return new SimpleDateFormat(pattern, l).format((java.util.Date) value);
		}
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if ((value instanceof Double || value instanceof Float) && Double.isFinite(((Number) value).doubleValue()))
			return BigDecimal.valueOf(((Number) value).doubleValue()).toPlainString();
		return value.toString();
	}

	public String getValueAsString(String defaultValue)
	{
		if (value == null)
			return defaultValue;
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof Boolean)
			return ((Boolean) value) ? "TRUE" : "FALSE";
		return value.toString();
	}

	public boolean getValueAsBool(boolean defaultValue)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value == null)
			return defaultValue;
		String text = value.toString().trim();
		if ("TRUE".equalsIgnoreCase(text) || "YES".equalsIgnoreCase(text) || "ON".equalsIgnoreCase(text))
			return true;
		if ("FALSE".equalsIgnoreCase(text) || "NO".equalsIgnoreCase(text) || "OFF".equalsIgnoreCase(text))
			return false;
		BigDecimal number = toNumber();
		return number == null ? defaultValue : number.signum() != 0;
	}

	public BigDecimal getValueAsNumber(BigDecimal defaultValue)
	{
		BigDecimal number = toNumber();
		return number == null ? defaultValue : number;
	}

	public int getValueAsInt(int defaultValue)
	{
		BigDecimal number = toNumber();
		return number == null ? defaultValue : number.intValue();
	}

	public double getValueAsDouble(double defaultValue)
	{
		BigDecimal number = toNumber();
		return number == null ? defaultValue : number.doubleValue();
	}

	public float getValueAsFloat(float defaultValue)
	{
		BigDecimal number = toNumber();
		return number == null ? defaultValue : number.floatValue();
	}

	public DateTimeValue getValueAsDate(DateTimeValue defaultValue)
	{
		if (value instanceof DateTimeValue)
			return (DateTimeValue) value;
		if (value instanceof Timestamp)
			return new DateTimeValue((Timestamp) value);
		if (value instanceof java.util.Date)
			return new DateTimeValue(new Timestamp(((java.util.Date) value).getTime()));
		if (value == null)
			return defaultValue;
		try {
			DateTimeValue parsed = DateTimeValue.parse(value.toString().trim());
			return parsed == null ? defaultValue : parsed;
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	private BigDecimal toNumber()
	{
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Boolean)
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		if (value instanceof Number) {
			try {
				return new BigDecimal(value.toString());
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		if (value == null)
			return null;
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof SqlValue))
			return false;
		SqlValue that = (SqlValue) other;
		return valueType == that.valueType && (value == null ? that.value == null : value.equals(that.value));
	}

	@Override
	public int hashCode()
	{
		return valueType.hashCode() * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString()
	{
		return getValueAsString("NULL");
	}
}
