package cdata.sql;

/**
 * One bound of a window frame; expr holds the offset for PRECEDING or FOLLOWING bounds.
 */
public final class WinFrameOption
{
  // -=[ CTOR ]=-

  public WinFrameOption(final WinFrameOptionType type, final SqlExpression expr)
  {
    this.type = type;
    this.expr = expr;
  }

  // -=[ FIELDS ]=-

  private final WinFrameOptionType type;
  private final SqlExpression expr;

  // -=[ PROPERTIES ]=-

  /**
   * Getter of type
   *
   * @return type
   */
  public WinFrameOptionType getType()
  {
    return this.type;
  }

  /**
   * Getter of expr
   *
   * @return expr
   */
  public SqlExpression getExpr()
  {
    return this.expr;
  }
}
