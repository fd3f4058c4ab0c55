/*
 * Marker interface that adds no members to `ProtocolHandler4`.
 */
package JalraTor;

public interface CompatMarker extends ProtocolHandler4 {
}
