package JalraTor;

/**
 * A stream that reports how far into its source it has read.
 */
interface TimeMillisProvider {
    long getPosition();
}
