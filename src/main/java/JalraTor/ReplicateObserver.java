package JalraTor;

/**
 * Adds no members of its own beyond ResultListener2.
 */
public interface ReplicateObserver extends ResultListener2
{
}
