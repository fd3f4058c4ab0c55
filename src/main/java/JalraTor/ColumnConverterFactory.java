/*
 * Picks a per-column value converter for copying from a source column to a target column, keyed on
 * the pair of java.sql.Types codes. Numeric and boolean sources get a string converter or a
 * numeric cast, date, time and timestamp sources get string converters, and BLOB sources pass
 * through unchanged to binary targets. A null return means no converter was chosen, which covers
 * every pair not matched below.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.sql.Types;

/**
 * Factory for creating Invocable instances.
 */
class ColumnConverterFactory
{
	public static Invocable createConverter(ColumnInfo sourcecolumnInfo, ColumnInfo targetcolumnInfo, WriteOptions writeOptions, DataTypeConverter converter) throws Exception
	{
		int sourceType = sourcecolumnInfo.getDataType();
		int targetType = targetcolumnInfo.getDataType();
		boolean isEqualType = sourceType == targetType;
		switch (sourceType)
		{
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
			// BOOLEAN shares the numeric rules, so BOOLEAN to VARCHAR uses NumberToStringCaster
			// and BOOLEAN to INTEGER gets a NumericCast for INTEGER.
			case Types.BOOLEAN:
				if (targetType == Types.VARCHAR || targetType == Types.CHAR)
					return new NumberToStringCaster(converter);
				// Checked after the string case, so identical numeric types such as INTEGER to
				// INTEGER yield null, while INTEGER to BIGINT yields a NumericCast for BIGINT.
				if (isEqualType)
					break;
				if (targetType == Types.INTEGER || targetType == Types.BIGINT || targetType == Types.TINYINT || targetType == Types.SMALLINT || targetType == Types.FLOAT || targetType == Types.DOUBLE || targetType == Types.DECIMAL || targetType == Types.NUMERIC)
					return new NumericCast(targetType);
				break;
			case Types.DATE:
				if (targetType == Types.VARCHAR || targetType == Types.CHAR)
					return new DateValueCaster();
				break;
			case Types.TIME:
				if (targetType == Types.VARCHAR || targetType == Types.CHAR)
					return new TimeValueConverter();
				break;
			case Types.TIMESTAMP:
				// Only with writeOptions.logged set and the source flag parsing as true does
				// LocalDateTimeCaster win, even over a VARCHAR target; a missing flag reads as
				// false.
				if (writeOptions.logged)
				{
					boolean isSourceDatTimeLocal = StringUtils3.toBoolean(sourcecolumnInfo.getExtraInfo("IsLocalDateTime"),false);
					boolean isTargetDatTimeLocal = StringUtils3.toBoolean(targetcolumnInfo.getExtraInfo("IsLocalDateTime"),false);
					if(isSourceDatTimeLocal)
						return new LocalDateTimeCaster(isTargetDatTimeLocal,targetcolumnInfo.getDataType());
				}
				if (targetType == Types.VARCHAR || targetType == Types.CHAR)
					return new TimestampValueCaster();			
				break;
			case Types.BLOB:
				if (targetType == Types.BINARY || targetType == Types.VARBINARY || targetType == Types.LONGVARBINARY || targetType == Types.BLOB)
					return new IdentityTransformer();
				break;
			// Driver-specific type code
			case 66647:
				if (targetType == Types.VARCHAR || targetType == Types.CHAR)
					return new UuidToVarcharConverter(converter);
				break;
		}
		return null;
	}
}
