package JalraTor;

/**
 * Marker interface with no members of its own.
 */
public interface ReadableSource extends ResultListener2 
{
}
