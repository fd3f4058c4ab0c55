/*
 * Marker interface that adds no members to ErrorListener.
 */
package JalraTor;

public interface ElementMarker extends ErrorListener
{
}
