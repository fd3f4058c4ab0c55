package JalraTor;

/**
 * Marker interface.
 */
public interface Tagged {
}
