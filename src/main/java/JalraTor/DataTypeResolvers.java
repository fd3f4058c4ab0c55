package JalraTor;

import java.sql.Types;

/**
 * The shared type resolvers.
 */
final class DataTypeResolvers
{
  /**
   * The resolver of a connection without type settings of its own. It also serves as the
   * resolver whose type templates every other resolver reads.
   */
  public static final DataTypeResolver DEFAULT = new DefaultResolver();

  private DataTypeResolvers()
  {
  }

  /**
   * The resolver of a connection: the standard precisions, with the size settings read from the
   * connection's properties.
   */
  public static DataTypeResolver forConnection(ConnectionContext context)
  {
    return new DefaultResolver(context);
  }

  /**
   * Standard JDBC precisions: the decimal digits of each integer and floating type, 38 for
   * decimals, which fill 17 bytes, with six decimal digits (as JdbcTypes gives a decimal whose digits are
   * not given), and millisecond scale for times and timestamps.
   */
  private static final class DefaultResolver extends DataTypeResolver
  {
    DefaultResolver()
    {
      super(null);
      defaultInstance = this;
    }

    DefaultResolver(ConnectionContext context)
    {
      super(context);
    }

    /**
     * A size that is not given takes the default; a key column is held to the key size limit,
     * and any column to MaximumColumnSize when one is set.
     */
    @Override
    public int clampSize(int size, int defaultSize, boolean key)
    {
      if (size <= 0)
        size = defaultSize;
      if (key && size > getDefaultMaxKeySize())
        return getDefaultMaxKeySize();
      if (maxColumnSize > 0 && size > maxColumnSize)
        return maxColumnSize;
      return size;
    }

    @Override
    protected int getDefaultPrecision(int type)
    {
      switch (type)
      {
        case Types.BOOLEAN:
        case Types.BIT:
          return 1;
        case Types.TINYINT:
          return 3;
        case Types.SMALLINT:
        case 5000:
          return 5;
        case Types.INTEGER:
        case 5001:
          return 10;
        case Types.BIGINT:
          return 19;
        case 5002:
          return 20;
        case Types.REAL:
        case Types.FLOAT:
          return 7;
        case Types.DOUBLE:
          return 15;
        case Types.DECIMAL:
        case Types.NUMERIC:
        case 5003:
          return 38;
        default:
          return 0;
      }
    }

    @Override
    protected int getDefaultScale(int type)
    {
      switch (type)
      {
        case Types.DECIMAL:
        case Types.NUMERIC:
          return 6;
        case Types.TIME:
        case Types.TIMESTAMP:
          return 3;
        default:
          return 0;
      }
    }
  }
}
