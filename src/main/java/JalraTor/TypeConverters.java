package JalraTor;

import java.sql.Types;

/**
 * The converters that turn a value of one JDBC type into another when a column definition
 * overrides a column's type.
 */
class TypeConverters
{
	/**
	 * Marks a pair of types that needs no conversion of its own: the source reads the value as the
	 * target type directly.
	 */
	public static final Invocable IDENTITY = new IdentityTransformer();

	/**
	 * Numbers, dates, times, timestamps, binary values and UUIDs become text; numbers become other
	 * numbers. Every other pair is left to the source, through IDENTITY.
	 */
	public static Invocable findConverter(int sourceType, int targetType)
	{
		boolean toText = targetType == Types.VARCHAR || targetType == Types.CHAR || targetType == Types.LONGVARCHAR;
		switch (sourceType)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.BOOLEAN:
				if (toText)
					return new NumberToStringCaster(DataTypeConverter.defaultInstance);
				if (isNumeric(targetType) && sourceType != targetType)
					return new NumericCast(targetType);
				break;
			case Types.DATE:
				if (toText)
					return new DateValueCaster();
				break;
			case Types.TIME:
				if (toText)
					return new TimeValueConverter();
				break;
			case Types.TIMESTAMP:
				if (toText)
					return new TimestampValueCaster();
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				if (toText)
					return new ByteArrayStringConverter();
				break;
			// Driver-specific type code of UUID values
			case 66647:
				if (toText)
					return new UuidToVarcharConverter(DataTypeConverter.defaultInstance);
				break;
		}
		return IDENTITY;
	}

	private static boolean isNumeric(int type)
	{
		return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT
			|| type == Types.DECIMAL || type == Types.NUMERIC || type == Types.FLOAT || type == Types.DOUBLE;
	}
}
