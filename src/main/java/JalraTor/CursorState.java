package JalraTor;

/**
 * States when the cursor is opened and states when the found data is returned.
 */
public interface CursorState {
  
  /**
   * Gets a value indicating whether this object is opened.
   *
   * @return true, if is open
   */
  public boolean isOpen();
  
  /**
   * Gets the current cursor position.
   *
   * @return the cursor position
   */
  public ValueList getCursor();
  
  /**
   * Move to.
   *
   * @param offset the offset
   * @param relative the relative
   * @param irregular the irregular
   * @return true, if successful
   */
  public boolean moveTo(ValueList offset, boolean relative, boolean irregular);
  
  /**
   * Checks if is end of data.
   *
   * @return true, if is end of data
   */
  public boolean isEndOfData();
}
