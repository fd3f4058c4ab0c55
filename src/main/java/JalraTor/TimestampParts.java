package JalraTor;

/**
 * A TIMESTAMP value of a binlog row: seconds since 1970-01-01 UTC and the milliseconds past them.
 */
public class TimestampParts {
    public long seconds;
    public int millis;

    public TimestampParts(long seconds, int millis) {
        this.seconds = seconds;
        this.millis = millis;
    }
}
