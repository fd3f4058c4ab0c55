/*
 * A marker interface that adds no members to ErrorListener.
 */
package JalraTor;

public abstract interface ExtendedFunction
  extends ErrorListener
{
}
