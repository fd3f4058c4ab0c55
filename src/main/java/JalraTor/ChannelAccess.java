package JalraTor;

/**
 * Condition and Value that also report whether reading and writing are allowed.
 */
public abstract interface ChannelAccess extends ExprNode, Value
{
  public abstract boolean canRead();
  public abstract boolean canWrite();

  /**
   * The node's value for the row over the window it is evaluated in.
   */
  public abstract Value getOverValue(ValueList row) throws Exception;

  /**
   * The node's value for the row, or null where the row holds none for it.
   */
  public default Value getRowValue(ValueList row) throws Exception {
    return evaluate(row);
  }
}
