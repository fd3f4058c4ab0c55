package JalraTor;

/**
 * A lock that a caller takes with a timeout in milliseconds and gives back when done.
 */
abstract class AbstractLock
{
  public abstract void acquire(int timeout) throws Exception;

  public abstract void release() throws Exception;
}
