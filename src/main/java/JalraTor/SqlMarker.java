package JalraTor;

/**
 * Marker interface.
 */
public abstract interface SqlMarker {
}
