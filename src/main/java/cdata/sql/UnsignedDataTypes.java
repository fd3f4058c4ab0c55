package cdata.sql;

import java.sql.Types;

/**
 * This class handles unsigned data types and conversion.
 *
 */
public class UnsignedDataTypes
{
  /**
   * Not a real data type - processed as SQL_TINYINT
   */
  public static final int UINT_8   = 5000;

  /**
   * Not a real data type - processed as SQL_SMALLINT
   */
  public static final int UINT_16  = 5001;

  /**
   * Not a real data type - processed as SQL_INTEGER
   */
  public static final int UINT_32  = 5002;

  /**
   * Not a real data type - processed as SQL_BIGINT
   */
  public static final int UINT_64  = 5003;

  /**
   * Converts a unsigned data type
   *
   * @param type Current type
   * @return int
   */
  public static int convertToUnsignedDataType(final int type)
  {
    // Only the four signed integer types have unsigned codes; any other type is returned
    // unchanged.
    switch (type)
    {
      case Types.TINYINT:
        return UINT_8;
      case Types.SMALLINT:
        return UINT_16;
      case Types.INTEGER:
        return UINT_32;
      case Types.BIGINT:
        return UINT_64;
      default:
        return type;
    }
  }

  /**
   * Converts unsigned type to signed one
   *
   * @param type Current type
   * @return int
   */
  public static int convertToSignedDataType(final int type)
  {
    // The inverse of convertToUnsignedDataType, so converting to unsigned and back returns the
    // original JDBC type, e.g. INTEGER -> 5002 -> INTEGER.
    switch (type)
    {
      case UINT_8:
        return Types.TINYINT;
      case UINT_16:
        return Types.SMALLINT;
      case UINT_32:
        return Types.INTEGER;
      case UINT_64:
        return Types.BIGINT;
      default:
        return type;
    }
  }

}
