/*
 * Declares a named step that acts on a ValueAccessor when executed.
 */
package JalraTor;

public interface Transform {

  public abstract String label();

  public abstract void execute(ValueAccessor accessor) throws Exception;
}
