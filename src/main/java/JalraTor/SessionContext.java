package JalraTor;

/** State holder of a transfer operation. */

public class SessionContext implements Cloneable {

  /**
   * Starts false with position and length at 0; reset restores exactly this.
   */
  private boolean active;
  /**
   * Never checked against length, so a position past the end is accepted.
   */
  private long position;
  private long length;

  /** Constructs an empty state object instance. */
  public SessionContext() { reset(); }

  /** Resets the state object to initial (empty) state. */
  public void reset() { active = false; position = 0; length = 0; }

  /** Checks if the transfer operation is still in progress.
    * @return true if transferring */
  public boolean isActive() { return active; }

  /** Sets up whether a transfer process is in progress.
    * @param active true if transferring started, false if transferring ended */
  public void setActive(boolean active) { this.active = active; }

  /** Gets the current transfer position.
    * @return current transfer position */
  public long getPosition() { return position; }

  /** Changes the current transfer position to another value.
    * @param position new transfer position */
  public void setPosition(long position) { this.position = position; }

  /** Gets the total transfer length.
    * @return total transfer length */
  public long getLength() { return length; }

  /** Sets up total transfer length to another value.
    * @param length total transfer length */
  public void setLength(long length) { this.length = length; }

  /** Creates a shallow copy of this object instance.
    * @return copy of this object */
  @Override
  public Object clone() throws CloneNotSupportedException { return super.clone(); }

}
