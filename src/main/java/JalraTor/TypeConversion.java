package JalraTor;

import cdata.sql.UnsignedDataTypes;

import java.sql.Types;

/**
 * Rules for reading unsigned integer columns.
 */
class TypeConversion {
    private static final int[] INTEGER_TYPES = { Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT };

    /**
     * True when a value of the unsigned type is read as the requested type through the unsigned
     * type: the requested type is an integer type no wider than the unsigned type's signed
     * counterpart, so the signed read could overflow. A wider or non-integer request converts as
     * it is.
     */
    public static boolean isConvertible(int requestedType, int unsignedType) {
        int signedType = UnsignedDataTypes.convertToSignedDataType(unsignedType);
        if (signedType == unsignedType) {
            return false;
        }
        int requestedRank = rank(requestedType);
        return requestedRank >= 0 && requestedRank <= rank(signedType);
    }

    private static int rank(int type) {
        for (int i = 0; i < INTEGER_TYPES.length; i++) {
            if (INTEGER_TYPES[i] == type) {
                return i;
            }
        }
        return -1;
    }
}
