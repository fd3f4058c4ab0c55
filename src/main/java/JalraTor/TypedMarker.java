/*
 * Marker interface that adds no members to EventSink6.
 */
package JalraTor;

public interface TypedMarker extends EventSink6 {
}
