/*
 * Error reporter that ignores all reported errors, events and close notices.
 */
package JalraTor;

class NoOpListener2 extends TransformSettings implements ErrorReporter2 {

  public NoOpListener2(Object a, Object b) {
    super(a, b);
  }

  public void reportError(String message, int severity, String code) {
  }

  public void onEvent(String format) {
  }
  
  public void onClose(String message) {
  }

  /**
   * Always returns an empty name.
   */
  public String getName() {
    return "";
  }
}
