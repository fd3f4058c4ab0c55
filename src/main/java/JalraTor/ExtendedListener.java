/*
 * Marker interface that adds no members to ResultListener2.
 */
package JalraTor;

public interface ExtendedListener extends ResultListener2
{
}
