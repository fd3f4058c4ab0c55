package JalraTor;

/**
 * Time source kept behind an interface so it can be replaced.
 */
interface TimeMillisProvider {
    long getTimeMillis();
}
