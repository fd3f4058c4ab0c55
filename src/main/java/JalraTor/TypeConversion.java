package JalraTor;

import cdata.sql.UnsignedDataTypes;

import java.sql.Types;

/**
 * Which JDBC types can take the values of an unsigned integer type without loss.
 */
class TypeConversion
{
	/**
	 * Whether every value of the unsigned type fits the target type: a wider integer type, or a
	 * decimal or floating-point type that holds its digits (an unsigned 64-bit value only fits
	 * DECIMAL and NUMERIC). A type that is not unsigned converts to nothing here.
	 */
	public static boolean isConvertible(int targetType, int unsignedType)
	{
		switch (unsignedType)
		{
			case UnsignedDataTypes.UINT_8:
				return targetType == Types.SMALLINT || isConvertible(targetType, UnsignedDataTypes.UINT_16);
			case UnsignedDataTypes.UINT_16:
				return targetType == Types.INTEGER || targetType == Types.REAL || targetType == Types.FLOAT
					|| isConvertible(targetType, UnsignedDataTypes.UINT_32);
			case UnsignedDataTypes.UINT_32:
				return targetType == Types.BIGINT || targetType == Types.DOUBLE || isConvertible(targetType, UnsignedDataTypes.UINT_64);
			case UnsignedDataTypes.UINT_64:
				return targetType == Types.DECIMAL || targetType == Types.NUMERIC;
			default:
				return false;
		}
	}
}
