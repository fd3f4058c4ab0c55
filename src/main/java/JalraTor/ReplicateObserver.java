package JalraTor;

/**
 * Adds no members of its own beyond ObserverBase.
 */
public interface ReplicateObserver extends ObserverBase
{
}
