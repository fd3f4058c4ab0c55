/*
 * Marker type that adds nothing beyond the ErrorListener contract it extends.
 */
package JalraTor;

public interface ColumnMarker extends ErrorListener {
}
