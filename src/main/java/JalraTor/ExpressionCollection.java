package JalraTor;

/**
 * A ValueList that wraps another ValueList it delegates to.
 */
public interface ExpressionCollection extends ValueList
{
  /**
   * Clears the contents.
   */
  void clearAll();

  /**
   * Returns the wrapped list.
   */
  ValueList unwrap();

  /**
   * Sets the wrapped list.
   */
  void setDelegate(ValueList newList);

  @Override
  int hashCode();

  @Override
  int size();
}
